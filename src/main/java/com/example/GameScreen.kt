/*
 * Lists the screens the game can show, one value per screen.
 */
package com.example

enum class GameScreen {
    TITLE,
    MAP,
    BATTLE,
    SHOP,
    EVENT,
    GAME_OVER,
    GAME_CLEAR,
    LEADERBOARD
}
