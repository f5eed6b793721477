package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The one saved game: every save replaces the row with id 0.
 */
@Entity(tableName = "game_state")
data class GameStateEntity(
    @PrimaryKey val id: Int = 0,
    val playerName: String,
    val currentPosition: Int,
    val hp: Int,
    val maxHp: Int,
    val gold: Int,
    val attack: Int,
    val defense: Int,
    val level: Int,
    val exp: Int,
    val itemsCsv: String
)
