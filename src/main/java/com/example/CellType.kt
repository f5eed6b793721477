package com.example

/**
 * Ordinals follow declaration order, so inserting a constant shifts every later ordinal.
 */
enum class CellType {
    START,      // スタート地点
    NORMAL,     // 通常マス
    BATTLE,     // 戦闘
    TREASURE,   // 宝箱
    RECOVERY,   // 回復
    SHOP,       // 商人
    EVENT,      // イベント
    BOSS,       // ボスマス
    GOAL,       // ゴール地点
    FORWARD,    // 順方向に進む
    BACKWARD,   // 逆方向に進む
    BRANCH,     // 分岐点
    COMPANION   // 仲間
}
