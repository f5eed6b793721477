package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Board state for a 101-cell track. Cells 20, 50 and 75 branch into a challenge route or a normal
 * route, and the two routes meet again at 40, 70 and 94.
 */
class SugorokuViewModel(application: Application) : AndroidViewModel(application) {

    private val _party = MutableStateFlow(listOf<Companion>())

    private val _boardCellsState = MutableStateFlow(listOf<BoardCell>())

    /**
     * Maps a cell index to (col, row) on a grid five columns wide. The main track snakes across
     * rows: cells 0..4 run right, then 5..9 run left. The challenge routes run 21..29, 51..59 and
     * 76..84, and the normal routes run 30..39, 60..69 and 85..93, with cells laid out in
     * parallel. Any index outside 0..100 falls back to (2, 0).
     */
    fun getCellCoords(index: Int): Pair<Int, Int> {
        return when (index) {
            0 -> Pair(0, 0)
            1 -> Pair(1, 0)
            2 -> Pair(2, 0)
            3 -> Pair(3, 0)
            4 -> Pair(4, 0)
            5 -> Pair(4, 1)
            6 -> Pair(3, 1)
            7 -> Pair(2, 1)
            8 -> Pair(1, 1)
            9 -> Pair(0, 1)
            10 -> Pair(0, 2)
            11 -> Pair(1, 2)
            12 -> Pair(2, 2)
            13 -> Pair(3, 2)
            14 -> Pair(4, 2)
            15 -> Pair(4, 3)
            16 -> Pair(3, 3)
            17 -> Pair(2, 3)
            18 -> Pair(1, 3)
            19 -> Pair(0, 3)
            20 -> Pair(0, 4)
            21 -> Pair(0, 5)
            22 -> Pair(1, 5)
            23 -> Pair(1, 6)
            24 -> Pair(0, 6)
            25 -> Pair(0, 7)
            26 -> Pair(1, 7)
            27 -> Pair(1, 8)
            28 -> Pair(0, 8)
            29 -> Pair(0, 9)
            30 -> Pair(1, 4)
            31 -> Pair(2, 4)
            32 -> Pair(3, 4)
            33 -> Pair(4, 4)
            34 -> Pair(4, 5)
            35 -> Pair(4, 6)
            36 -> Pair(3, 6)
            37 -> Pair(3, 7)
            38 -> Pair(3, 8)
            39 -> Pair(2, 8)
            40 -> Pair(1, 9)
            41 -> Pair(2, 9)
            42 -> Pair(3, 9)
            43 -> Pair(4, 9)
            44 -> Pair(4, 10)
            45 -> Pair(3, 10)
            46 -> Pair(2, 10)
            47 -> Pair(1, 10)
            48 -> Pair(0, 10)
            49 -> Pair(0, 11)
            50 -> Pair(0, 12)
            51 -> Pair(0, 13)
            52 -> Pair(1, 13)
            53 -> Pair(1, 14)
            54 -> Pair(0, 14)
            55 -> Pair(0, 15)
            56 -> Pair(1, 15)
            57 -> Pair(1, 16)
            58 -> Pair(1, 17)
            59 -> Pair(2, 17)
            60 -> Pair(1, 12)
            61 -> Pair(2, 12)
            62 -> Pair(3, 12)
            63 -> Pair(4, 12)
            64 -> Pair(4, 13)
            65 -> Pair(4, 14)
            66 -> Pair(4, 15)
            67 -> Pair(4, 16)
            68 -> Pair(4, 17)
            69 -> Pair(3, 17)
            70 -> Pair(2, 17)
            71 -> Pair(2, 18)
            72 -> Pair(3, 18)
            73 -> Pair(4, 18)
            74 -> Pair(4, 19)
            75 -> Pair(4, 20)
            76 -> Pair(3, 20)
            77 -> Pair(2, 20)
            78 -> Pair(1, 20)
            79 -> Pair(0, 20)
            80 -> Pair(0, 21)
            81 -> Pair(0, 22)
            82 -> Pair(0, 23)
            83 -> Pair(0, 24)
            84 -> Pair(1, 24)
            85 -> Pair(4, 21)
            86 -> Pair(3, 21)
            87 -> Pair(3, 22)
            88 -> Pair(4, 22)
            89 -> Pair(4, 23)
            90 -> Pair(3, 23)
            91 -> Pair(3, 24)
            92 -> Pair(4, 24)
            93 -> Pair(3, 24)
            94 -> Pair(2, 24)
            95 -> Pair(2, 25)
            96 -> Pair(1, 25)
            97 -> Pair(0, 25)
            98 -> Pair(0, 26)
            99 -> Pair(1, 26)
            100 -> Pair(2, 26)
            else -> Pair(2, 0)
        }
    }

    /**
     * Only the branch cells read isChallenge. The last cell of each route jumps to the shared
     * merge cell, for example 29 and 39 both go to 40. Any other index, including 100, just adds
     * one.
     */
    fun getNextIndex(current: Int, isChallenge: Boolean): Int {
        return when (current) {
            20 -> if (isChallenge) 21 else 30
            29 -> 40
            39 -> 40
            50 -> if (isChallenge) 51 else 60
            59 -> 70
            69 -> 70
            75 -> if (isChallenge) 76 else 85
            84, 93 -> 94
            else -> current + 1
        }
    }

    /**
     * This reverses getNextIndex. A merge cell has two predecessors, so isChallenge chooses which
     * route to step back into: 40 goes to 29 when true and to 39 when false. Index 0 yields -1.
     */
    fun getPrevIndex(current: Int, isChallenge: Boolean): Int {
        return when (current) {
            21 -> 20
            30 -> 20
            40 -> if (isChallenge) 29 else 39
            51 -> 50
            60 -> 50
            70 -> if (isChallenge) 59 else 69
            76 -> 75
            85 -> 75
            94 -> if (isChallenge) 84 else 93
            else -> current - 1
        }
    }

    /**
     * Works on a copy of the party and then assigns a new list, so the StateFlow sees a changed
     * value and emits it.
     */
    private fun checkCompanionJoins(pos: Int) {
        val currentParty = _party.value.toMutableList()
        // These names must match the name passed to each Companion below, or the same companion
        // could join again.
        val hasLeon = currentParty.any { it.name == "戦士レオン" }
        val hasElsa = currentParty.any { it.name == "魔導士エルザ" }
        val hasMina = currentParty.any { it.name == "僧侶ミナ" }

        // A companion joins only on its own cell (15, 45 or 70), only once, and only while the
        // party has fewer than three members.
        if (pos == 15 && !hasLeon && currentParty.size < 3) {
            // name, job, maxHp, currentHp, maxMana, currentMana, attack, defense, emoji
            val leon = Companion(
                "戦士レオン",
                "戦士",
                60,
                60,
                10,
                10,
                14,
                8,
                "🤺"
            )
            currentParty.add(leon)
            _party.value = currentParty
            triggerEvent("🤝 仲間が加入！", "【戦士レオン】がパーティーに参加しました！\n重厚な鎧と剣技で、主人公の盾となって強力にサポートします！")
        } else if (pos == 45 && !hasElsa && currentParty.size < 3) {
            val elsa = Companion(
                "魔導士エルザ",
                "魔術",
                40,
                40,
                30,
                30,
                12,
                4,
                "🧙"
            )
            currentParty.add(elsa)
            _party.value = currentParty
            triggerEvent("🤝 仲間が加入！", "【魔導士エルザ】がパーティーに参加しました！\n華麗な元素魔法で、敵に大ダメージを与えることが可能です！")
        } else if (pos == 70 && !hasMina && currentParty.size < 3) {
            val mina = Companion(
                "僧侶ミナ",
                "僧侶",
                45,
                45,
                25,
                25,
                8,
                6,
                "📿"
            )
            currentParty.add(mina)
            _party.value = currentParty
            triggerEvent("🤝 仲間が加入！", "【僧侶ミナ】がパーティーに参加しました！\nおだやかな治癒魔力で、毎ターンの終了時にパーティーを回復します！")
        } else {
            // This also runs on a companion cell when the party is full or that companion has
            // already joined.
            triggerEvent("出会いの広場", "かつて仲間と出会った約束の地。昔懐かしい温かな絆を感じる。")
        }
    }

    fun getStageName(stg: Int): String {
        return when (stg) {
            1 -> "第一世界 🌲 創生の樹海"
            2 -> "第二世界 🏜️ 彷徨の烈砂"
            3 -> "第三世界 🌋 劫火の魔山"
            4 -> "第四世界 ☠️ 嘆きの毒沼"
            5 -> "最終世界 🏰 終焉の魔城"
            else -> "旅なる世界"
        }
    }

    fun generateStageMap(stg: Int, challenge: Boolean) {
        val cellsList = mutableListOf<BoardCell>()
        val size = 101 // 0 to 100
        for (i in 0 until size) {
            // The order of the checks decides the type. The fixed cells come first, so 15 stays
            // COMPANION even though 15 % 23 == 15. Next come the FORWARD and BACKWARD cells, such
            // as 7, 30 and 84 or 11, 34 and 88. The mode-specific types only fill the cells that
            // remain.
            val type = when {
                i == 0 -> CellType.START
                i == 100 -> CellType.BOSS
                i == 15 || i == 45 || i == 70 -> CellType.COMPANION
                i == 20 || i == 50 || i == 75 -> CellType.BRANCH
                i % 23 == 7 || i % 23 == 15 -> CellType.FORWARD
                i % 23 == 11 || i % 23 == 19 -> CellType.BACKWARD
                else -> {
                    if (challenge) {
                        // A cell takes the first modulus that matches: in this mode 28 is BATTLE
                        // because 28 % 4 == 0, not TREASURE.
                        when {
                            i % 4 == 0 -> CellType.BATTLE
                            i % 7 == 0 -> CellType.TREASURE
                            i % 11 == 0 -> CellType.RECOVERY
                            i % 13 == 0 -> CellType.SHOP
                            i % 8 == 0 -> CellType.EVENT
                            else -> CellType.NORMAL
                        }
                    } else {
                        when {
                            i % 8 == 0 -> CellType.BATTLE
                            i % 11 == 1 -> CellType.TREASURE
                            i % 17 == 0 -> CellType.RECOVERY
                            i % 21 == 0 -> CellType.SHOP
                            i % 14 == 0 -> CellType.EVENT
                            else -> CellType.NORMAL
                        }
                    }
                }
            }
            val coords = getCellCoords(i)
            val col = coords.first
            val row = coords.second
            val (theme, desc) = getCellThemeNameAndDesc(stg, i, type)
            cellsList.add(
                BoardCell(
                    index = i,
                    name = theme,
                    type = type,
                    col = col,
                    row = row,
                    description = desc
                )
            )
        }
        // The list index equals the cell index. The complete list is published in a single
        // assignment.
        _boardCellsState.value = cellsList
    }

}
