package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

class SugorokuViewModel(application: Application) : AndroidViewModel(application) {

    // --- Player Core States ---
    private var pendingMovementSteps = 0
    private val _screen = MutableStateFlow(GameScreen.TITLE)
    private val _hp = MutableStateFlow(0)
    private val _maxHp = MutableStateFlow(0)
    private val _mp = MutableStateFlow(0)
    private val _maxMp = MutableStateFlow(0)
    private val _gold = MutableStateFlow(0)
    private val _attack = MutableStateFlow(0)
    private val _currentPosition = MutableStateFlow(0)
    private val _items = MutableStateFlow<List<String>>(emptyList())
    private val _currentStage = MutableStateFlow(1)
    private val _isChallengeMode = MutableStateFlow(false)
    private val _showBranchChoice = MutableStateFlow(false)
    private val _menuIndex = MutableStateFlow(0)

    // Walks back one cell at a time, stopping at the start, then resolves the landed cell
    private suspend fun movePlayerStepsBackward(steps: Int) {
        val startPos = _currentPosition.value
        var current = startPos
        // With steps of 0 or less the range is empty and the player resolves the cell they already
        // stand on.
        for (i in 1..steps) {
            val prev = getPrevIndex(current, _isChallengeMode.value)
            current = prev
            // Any step that would reach or pass the start cell stops here, so the position never
            // goes below 0 however many steps remain.
            if (current <= 0) {
                current = 0
                _currentPosition.value = current
                delay(120L)
                break
            }
            _currentPosition.value = current
            delay(120L)
        }
        // An index outside the board falls back to the first cell, then to a built-in start cell,
        // so landing always resolves to some cell.
        val landedCell = boardCells.getOrNull(current)
            ?: boardCells.firstOrNull()
            ?: BoardCell(0, "スタート", CellType.START, 0, 0, "")
        handleTileLanding(landedCell)
    }

    private fun handleTileLanding(cell: BoardCell) {
        // Landing effects run in their own coroutine, so this returns before the cell's event has
        // finished.
        viewModelScope.launch {
            // Record state automatically on board movement or event progression
            saveGameProgress()

            when (cell.type) {
                CellType.START -> triggerEvent("スタート地点", "ここからすべての伝説が芽吹く。進もう！")
                CellType.NORMAL -> {
                    triggerEvent(
                        "${cell.name}",
                        cell.description + "\n特に波風は立たない。平穏な旅のひとときだ。"
                    )
                }
                CellType.BATTLE -> {
                    startEncounter(cell.index, isBoss = false)
                }
                CellType.BOSS -> {
                    startEncounter(cell.index, isBoss = true)
                }
                CellType.FORWARD -> {
                    val steps = Random.nextInt(2, 6)
                    pendingMovementSteps = steps
                    triggerEvent(
                        "💨 瞬足の追い風",
                        "神秘的な上昇気流に包まれた！\nプレイヤーは $steps マス前方に押し出されます！"
                    )
                }
                CellType.BACKWARD -> {
                    val steps = Random.nextInt(1, 4)
                    // The sign carries the direction, so a backward push of 1 to 3 cells is stored
                    // as -1 to -3, while the forward case stores 2 to 5.
                    pendingMovementSteps = -steps
                    triggerEvent(
                        "🌪️ 逆風の砂暴",
                        "吹き荒れる激しい竜巻に直撃した！\nあえなく $steps マス後方に押し戻されます！"
                    )
                }
                CellType.BRANCH -> {
                    _showBranchChoice.value = true
                }
                CellType.RECOVERY -> {
                    // Measured before the refill, e.g. 40 of 100 HP reports +60.
                    val recoveredHp = _maxHp.value - _hp.value
                    _hp.value = _maxHp.value
                    _mp.value = _maxMp.value
                    triggerEvent(
                        "${cell.name}",
                        "旅人の宿で美味しい食事と深い睡眠をとりました。\n心と体が全回復しました！(HP+$recoveredHp/MP全回復)"
                    )
                }
                CellType.SHOP -> {
                    _screen.value = GameScreen.SHOP
                    // Entering the shop always starts the cursor on the first entry.
                    _menuIndex.value = 0
                }
                CellType.EVENT -> {
                    executeRandomEvent()
                }
                CellType.TREASURE -> {
                    executeTreasureChest(cell.index)
                }
                CellType.COMPANION -> {
                    checkCompanionJoins(cell.index)
                }
                CellType.GOAL -> {
                    handleGameClear()
                }
            }
        }
    }

    fun chooseBranch(chooseChallenge: Boolean) {
        // The prompt is hidden before the map is rebuilt for the current stage on the chosen path.
        _showBranchChoice.value = false
        _isChallengeMode.value = chooseChallenge
        generateStageMap(_currentStage.value, chooseChallenge)

        val pathName = if (chooseChallenge) "魔窟の邪道" else "平穏の王道"
        val pathDesc = if (chooseChallenge) {
            "凶悪な『魔物の巣窟』へと舵を切りました！\n強敵が多く出現するようになりますが、宝箱の質や金貨報酬が跳ね上がります！"
        } else {
            "おだやかな『平野の王道』を進むことにしました。\n危険は極めて少ないですが、宝箱や試練は少なめです。"
        }
        triggerEvent("🧭 運命の決断: $pathName", pathDesc)
    }

    private fun executeTreasureChest(cellIndex: Int) {
        viewModelScope.launch {
            val multiplier = if (_isChallengeMode.value) 2 else 1
            // Cells up to 30 give 25 to 59 gold and later cells 75 to 179; challenge mode doubles
            // it, e.g. 50 becomes 100.
            val baseGold = if (cellIndex <= 30) Random.nextInt(25, 60) else Random.nextInt(75, 180)
            val goldObtained = baseGold * multiplier
            _gold.value += goldObtained

            // Every 33rd cell holds the rare ring, obtainable only once
            var specialItemObtained: String? = null
            // Index 0 also satisfies this check.
            if (cellIndex % 33 == 0) {
                if (!_items.value.contains("力の指輪")) {
                    specialItemObtained = "力の指輪"
                }
            }

            if (specialItemObtained != null) {
                val newItems = _items.value.toMutableList()
                newItems.add(specialItemObtained)
                // A new list is assigned rather than changing the old one, so the flow gets a
                // different value.
                _items.value = newItems
                _attack.value += 3
                triggerEvent(
                    "🎁 宝箱を発見！",
                    "道中に置かれた重厚な宝箱を開けた！\n中から ${goldObtained} ゴールド と、攻撃力が3上昇する『$specialItemObtained』を獲得しました！"
                )
            } else {
                triggerEvent(
                    "🎁 宝箱を発見！",
                    "きらきらと光る宝箱を開けた！\n中から大量の金貨 ${goldObtained} ゴールド を手に入れた！"
                )
            }
        }
    }

    private fun executeRandomEvent() {
        val events = listOf(
            Triple("妖精のいずみ", "透き通るハープの音が響く。妖精の加護が現れ、HPとMPが25上昇した！", fun() {
                _hp.value = (_hp.value + 25).coerceAtMost(_maxHp.value)
                _mp.value = (_mp.value + 25).coerceAtMost(_maxMp.value)
            }),
            Triple("急な落とし穴", "地盤が崩れ、トゲだらけの落とし穴に直撃！ダメージを 15 食らってしまった！", fun() {
                // The trap can drop HP to 1 but never lower.
                _hp.value = (_hp.value - 15).coerceAtLeast(1)
            }),
            Triple("旅の老賢者", "白髭の老賢者から必勝の奥義を授かった。お礼に経験値を 30 もらった！", {
                randomEventElder(this)
            }),
            Triple("草むらの財布", "しげみの陰に、誰かが落とした金貨の入った小袋を発見！50ゴールドを獲得！", {
                randomEventPurse(this)
            }),
            Triple("スリのゴブリン", "すばしっこいスリに囲まれた！金貨を 30 ゴールド盗まれてしまった！", {
                randomEventPickpocket(this)
            }),
            Triple("不思議な神像", "道を塞ぐ古代の石像。手を触れると眠れる魔力が共鳴し、最大MPが 3 恒久上昇した！", {
                randomEventStatue(this)
            })
        )
        
        val chosen = events.random()
        // The effect runs before the message is shown, so the event screen sees the updated stats.
        chosen.third.invoke()
        triggerEvent(chosen.first, chosen.second)
    }

}
