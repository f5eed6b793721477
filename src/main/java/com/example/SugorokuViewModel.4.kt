package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

// --- 盤面・セルの定義 ---
enum class CellType {
    START, BLANK, ITEM, HERB, SAVE,
    BATTLE, MIMIC, ROYAL_GUARD, DRAGON_KING, WATER_TRAP,
    RUNNER, DUNGEON, GOAL, FORK
}

/**
 * row and col place the cell in the board grid; id is its index in the board list.
 */
data class BoardCell(
    val id: Int,
    val name: String,
    val type: CellType,
    val row: Int,
    val col: Int,
    val desc: String
)

// --- 戦闘・ゲーム全体の状態モデル ---
enum class GameScreen {
    TITLE, MAP, BATTLE, EVENT, SHOP, GAME_OVER, GOAL, LEADERBOARD
}

data class Monster(
    val name: String,
    val maxHp: Int,
    val currentHp: Int,
    val atk: Int,
    val emoji: String,
    val reward: String,
    val isBoss: Boolean = false,
    val isMimic: Boolean = false
)

data class RankRecord(
    val rank: Int,
    val hero: String,
    val turns: Int,
    val gold: Int,
    val cells: Int
)

class SugorokuViewModel(application: Application) : AndroidViewModel(application) {

    // Board & Cells
    private val _boardCellsFlow = MutableStateFlow<List<BoardCell>>(emptyList())
    val boardCellsFlow: StateFlow<List<BoardCell>> = _boardCellsFlow.asStateFlow()

    // Fork List
    val forkIds = listOf(20, 50, 75)

    // --- ゲーム動的状態のStateFlow ---
    private val _screen = MutableStateFlow(GameScreen.TITLE)
    val screen: StateFlow<GameScreen> = _screen.asStateFlow()

    private val _currentPosition = MutableStateFlow(0)
    val currentPosition: StateFlow<Int> = _currentPosition.asStateFlow()

    private val _hp = MutableStateFlow(180)
    val hp: StateFlow<Int> = _hp.asStateFlow()

    private val _maxHp = MutableStateFlow(180)
    val maxHp: StateFlow<Int> = _maxHp.asStateFlow()

    private val _mp = MutableStateFlow(40)
    val mp: StateFlow<Int> = _mp.asStateFlow()

    private val _maxMp = MutableStateFlow(40)
    val maxMp: StateFlow<Int> = _maxMp.asStateFlow()

    private val _gold = MutableStateFlow(240)
    val gold: StateFlow<Int> = _gold.asStateFlow()

    private val _items = MutableStateFlow<List<String>>(emptyList())
    val items: StateFlow<List<String>> = _items.asStateFlow()

    private val _isChallengeMode = MutableStateFlow(false)
    val isChallengeMode: StateFlow<Boolean> = _isChallengeMode.asStateFlow()

    private val _defeatedBosses = MutableStateFlow<List<String>>(emptyList())
    val defeatedBosses: StateFlow<List<String>> = _defeatedBosses.asStateFlow()

    private val _currentMonster = MutableStateFlow<Monster?>(null)
    val currentMonster: StateFlow<Monster?> = _currentMonster.asStateFlow()

    private val _rollResult = MutableStateFlow(1)
    /**
     * Also emits each random face during the roll animation, not just the final value.
     */
    val diceValue: StateFlow<Int> = _rollResult.asStateFlow()

    private val _isRolling = MutableStateFlow(false)
    val isRolling: StateFlow<Boolean> = _isRolling.asStateFlow()

    private val _lastMessage = MutableStateFlow("")
    val lastMessage: StateFlow<String> = _lastMessage.asStateFlow()

    private val _heroName = MutableStateFlow("あおい")
    val heroName: StateFlow<String> = _heroName.asStateFlow()

    private val _showBranchChoice = MutableStateFlow(false)
    val showBranchChoice: StateFlow<Boolean> = _showBranchChoice.asStateFlow()

    private val _turnCount = MutableStateFlow(0)
    val turnCount: StateFlow<Int> = _turnCount.asStateFlow()

    // UI Components States
    private val _menuIndex = MutableStateFlow(0)
    val menuIndex: StateFlow<Int> = _menuIndex.asStateFlow()

    /**
     * The index meaning changes with this state: a 2x2 grid on the root, two spells, or the herb
     * list.
     */
    private val _battleMenuState = MutableStateFlow(0) // 0: Root, 1: Magic, 2: Item
    val battleMenuState: StateFlow<Int> = _battleMenuState.asStateFlow()

    private val _battleMessages = MutableStateFlow<List<String>>(emptyList())
    val battleMessages: StateFlow<List<String>> = _battleMessages.asStateFlow()

    private val _showStatsDetail = MutableStateFlow(false)
    val showStatsDetail: StateFlow<Boolean> = _showStatsDetail.asStateFlow()

    private val _rankings = MutableStateFlow<List<RankRecord>>(emptyList())
    val rankings: StateFlow<List<RankRecord>> = _rankings.asStateFlow()

    // Leaderboard History
    private val _allTimeRankings = MutableStateFlow<List<AllTimeRecord>>(emptyList())
    val allTimeRankings: StateFlow<List<AllTimeRecord>> = _allTimeRankings.asStateFlow()

    private val _timeOfDay = MutableStateFlow(TimeOfDay.DAY)
    val timeOfDay: StateFlow<TimeOfDay> = _timeOfDay.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isAutoMode = MutableStateFlow(false)
    val isAutoMode: StateFlow<Boolean> = _isAutoMode.asStateFlow()

    private val _showDiceSelection = MutableStateFlow(false)
    val showDiceSelection: StateFlow<Boolean> = _showDiceSelection.asStateFlow()

    private val _hasSavedGame = MutableStateFlow(false)
    val hasSavedGame: StateFlow<Boolean> = _hasSavedGame.asStateFlow()

    val heroNames = listOf("あおい", "はると", "progate", "たぬきち", "Gem3", "ChatGPT", "うさみみ", "AoiHaru")

    fun navigateMenu(direction: String) {
        val curr = _menuIndex.value
        when (_screen.value) {
            GameScreen.TITLE -> {
                // With a save there are three entries (new, resume, leaderboard), otherwise two.
                // Both directions wrap.
                val limit = if (_hasSavedGame.value) 2 else 1
                when (direction) {
                    "UP" -> _menuIndex.value = if (curr > 0) curr - 1 else limit
                    "DOWN" -> _menuIndex.value = if (curr < limit) curr + 1 else 0
                }
            }
            GameScreen.MAP -> {
                if (_showDiceSelection.value) {
                    when (direction) {
                        "LEFT" -> _menuIndex.value = if (curr > 0) curr - 1 else 5
                        "RIGHT" -> _menuIndex.value = if (curr < 5) curr + 1 else 0
                    }
                }
            }
            GameScreen.BATTLE -> {
                if (_battleMenuState.value == 0) {
                    when (direction) {
                        "UP" -> _menuIndex.value = if (curr >= 2) curr - 2 else curr + 2
                        "DOWN" -> _menuIndex.value = if (curr < 2) curr + 2 else curr - 2
                        "LEFT" -> _menuIndex.value = if (curr % 2 == 1) curr - 1 else curr + 1
                        "RIGHT" -> _menuIndex.value = if (curr % 2 == 0) curr + 1 else curr - 1
                    }
                } else if (_battleMenuState.value == 1) {
                    if (direction in listOf("UP", "DOWN", "LEFT", "RIGHT")) {
                        // The magic menu has two entries, so every direction toggles between them.
                        _menuIndex.value = if (curr == 0) 1 else 0
                    }
                } else if (_battleMenuState.value == 2) {
                    // Filtering to one name and then taking distinct leaves at most one entry, so
                    // maxItemIdx is always 0.
                    val itemsList = _items.value.filter { it == "薬草" }.distinct()
                    val maxItemIdx = maxOf(0, itemsList.size - 1)
                    when (direction) {
                        "UP" -> _menuIndex.value = if (curr > 0) curr - 1 else maxItemIdx
                        "DOWN" -> _menuIndex.value = if (curr < maxItemIdx) curr + 1 else 0
                    }
                }
            }
            GameScreen.SHOP -> {
                // Must match the number of entries in the shop list of handleConsoleA.
                val shopSize = 5
                when (direction) {
                    "UP" -> _menuIndex.value = if (curr > 0) curr - 1 else shopSize - 1
                    "DOWN" -> _menuIndex.value = if (curr < shopSize - 1) curr + 1 else 0
                }
            }
            else -> {}
        }
    }

    fun handleConsoleA() {
        when (_screen.value) {
            GameScreen.TITLE -> {
                if (_hasSavedGame.value) {
                    when (_menuIndex.value) {
                        0 -> startNewGame()
                        1 -> resumeGame()
                        2 -> showLeaderboard()
                    }
                } else {
                    when (_menuIndex.value) {
                        0 -> startNewGame()
                        1 -> showLeaderboard()
                    }
                }
            }
            GameScreen.MAP -> {
                // A pending branch choice takes priority over face selection and rolling.
                if (_showBranchChoice.value) {
                    chooseBranch(true)
                } else if (_showDiceSelection.value) {
                    // Selection indices 0 to 5 map to faces 1 to 6.
                    selectMiracleDiceValue(_menuIndex.value + 1)
                } else {
                    requestRollDice()
                }
            }
            GameScreen.BATTLE -> {
                if (_battleMenuState.value == 0) {
                    when (_menuIndex.value) {
                        0 -> executePlayerAttack()
                        // Entering a submenu resets the cursor to its first entry.
                        1 -> { _battleMenuState.value = 1; _menuIndex.value = 0 }
                        2 -> { _battleMenuState.value = 2; _menuIndex.value = 0 }
                        3 -> executePlayerEscape()
                    }
                } else if (_battleMenuState.value == 1) {
                    when (_menuIndex.value) {
                        0 -> castPlayerHeal()
                        1 -> castPlayerFireBolt()
                    }
                } else if (_battleMenuState.value == 2) {
                    if (_items.value.contains("薬草")) {
                        useBattleHerb()
                    } else {
                        _battleMenuState.value = 0
                    }
                }
            }
            GameScreen.SHOP -> {
                val shopItems = listOf(
                    "薬草" to 30,
                    "魔力の実" to 40,
                    "力の指輪" to 80,
                    "守りの盾" to 80,
                    "奇跡のダイス" to 60
                )
                // setManualMenuIndex accepts any index, so an index outside 0 to 4 buys the first
                // item.
                val item = shopItems.getOrNull(_menuIndex.value) ?: shopItems.first()
                buyShopItem(item.first, item.second)
            }
            GameScreen.EVENT -> {
                completeEvent()
            }
            GameScreen.GAME_OVER, GameScreen.GOAL -> {
                returnToTitle()
            }
            GameScreen.LEADERBOARD -> {
                returnToTitle()
            }
        }
    }

    fun handleConsoleB() {
        when (_screen.value) {
            GameScreen.MAP -> {
                // Cancelling face selection still rolls, just without the chosen value, and the
                // dice is kept.
                if (_showDiceSelection.value) {
                    cancelMiracleDice()
                } else if (_showBranchChoice.value) {
                    chooseBranch(false)
                } else {
                    toggleStatsDetail()
                }
            }
            GameScreen.BATTLE -> {
                // B only backs out of a submenu. On the root battle menu it does nothing.
                if (_battleMenuState.value != 0) {
                    _battleMenuState.value = 0
                    _menuIndex.value = 0
                }
            }
            GameScreen.SHOP -> {
                leaveShop()
            }
            GameScreen.LEADERBOARD -> {
                returnToTitle()
            }
            else -> {}
        }
    }

    fun setManualMenuIndex(idx: Int) {
        _menuIndex.value = idx
    }

    fun requestRollDice() {
        // Ignore the request while a roll animation runs or a branch choice is pending.
        if (_isRolling.value || _showBranchChoice.value) return
        // Holding the miracle dice opens face selection instead of rolling. The roll happens after
        // a face is picked or the choice is cancelled.
        if (_items.value.contains("奇跡のダイス")) {
            _showDiceSelection.value = true
            _menuIndex.value = 0
        } else {
            rollDiceAndMove(null)
        }
    }

    fun selectMiracleDiceValue(value: Int) {
        _showDiceSelection.value = false
        val updatedItems = _items.value.toMutableList()
        // Removes only one miracle dice when several are held.
        updatedItems.remove("奇跡のダイス")
        _items.value = updatedItems
        rollDiceAndMove(value)
    }

    fun cancelMiracleDice() {
        _showDiceSelection.value = false
        rollDiceAndMove(null)
    }

    private fun rollDiceAndMove(forcedValue: Int?) {
        // The animation shows 15 random faces 60 ms apart, about 0.9 s. A forced value then
        // replaces the last face shown.
        viewModelScope.launch {
            _isRolling.value = true
            var simulatedRoll = 1
            for (i in 0..14) {
                // The upper bound is exclusive, so faces are 1 to 6.
                simulatedRoll = Random.nextInt(1, 7)
                _rollResult.value = simulatedRoll
                delay(60)
            }
            val finalRoll = forcedValue ?: simulatedRoll
            _rollResult.value = finalRoll
            _isRolling.value = false

            movePlayerSteps(finalRoll)
        }
    }

    private suspend fun movePlayerSteps(steps: Int) {
        var targetIndex = _currentPosition.value

        // Stop movement on the fork cells, the same ids as forkIds, so the branch can be chosen
        // there. Any remaining steps are dropped, not carried over.
        for (i in 1..steps) {
            val nextIndex = getNextIndex(targetIndex, _isChallengeMode.value)
            // 100 is the goal. Overshooting lands exactly on it, so a roll of 6 from 97 ends on
            // 100.
            if (nextIndex >= 100) {
                targetIndex = 100
                _currentPosition.value = targetIndex
                delay(120)
                break
            }

            targetIndex = nextIndex
            _currentPosition.value = targetIndex
            delay(120)

            // 分岐マスでは移動を止める
            if (targetIndex == 20 || targetIndex == 50 || targetIndex == 75) {
                break // 残り歩数は処理中断
            }
        }

        // Falls back to the last board cell, or to a bare start cell when the board list is empty,
        // so a landing is always handled.
        val targetCell = getBoardCells().getOrNull(targetIndex) ?: getBoardCells().lastOrNull() ?: BoardCell(0, "スタート", CellType.START, 0, 0, "")
        handleTileLanding(targetCell)
    }

}
