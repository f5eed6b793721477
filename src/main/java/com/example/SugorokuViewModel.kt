/*
 * Runs a board-game role-playing loop for an Android screen. Every piece of game state lives in a
 * private MutableStateFlow that the UI reads through a read-only StateFlow view, and the state
 * changes in response to console-style input (navigateMenu, handleConsoleA, handleConsoleB) or
 * direct calls. A turn goes from requestRollDice through rollDiceAndMove and movePlayerSteps to
 * handleTileLanding, which picks an event, shop, branch prompt, treasure or battle by the landed
 * cell's type. A battle then alternates player actions with executeMonsterTurn until victory,
 * defeat or escape. _screen chooses the active screen and _menuIndex serves as the cursor for
 * whatever menu that screen shows, so most transitions reset the cursor to 0; progress is written
 * through GameRepository as one entity whose comma-joined item string also carries the stage and
 * companions.
 */
package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.GameDatabase
import com.example.data.GameRepository
import com.example.data.GameStateEntity
import com.example.data.ScoreEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Plain value holder for one ranked entry: its position, the hero's name, and the turn, gold and
 * cell figures it is ranked by.
 */
data class RankRecord(
    val rank: Int,
    val hero: String,
    val turns: Int,
    val gold: Int,
    val cells: Int
)

/**
 * Extends AndroidViewModel so it can open the database from the Application context. Every
 * coroutine here runs in viewModelScope and is cancelled together with the ViewModel.
 */
class SugorokuViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One repository built from the database's DAO; save, resume, clear and score insertion all go
     * through it.
     */
    private val repository = GameRepository(GameDatabase.getDatabase(application).gameDao())
    /**
     * Passed straight through from the repository, so score history updates reach the UI without
     * this class caching anything.
     */
    val allScores: Flow<List<ScoreEntity>> = repository.allScores

    // Core Game States
    private val _screen = MutableStateFlow(GameScreen.TITLE)
    /**
     * Each state below follows the same pattern: a private mutable flow that only this class
     * writes, and a public read-only view for the UI.
     */
    val screen = _screen.asStateFlow()

    /**
     * Default hero name; startNewGame puts this value back if the player leaves the name blank.
     */
    private val _playerName = MutableStateFlow("勇者")
    val playerName = _playerName.asStateFlow()

    /**
     * Starting HP. resetPlayerStats repeats these same starting figures, so a changed default must
     * be changed in both places.
     */
    private val _hp = MutableStateFlow(50)
    val hp = _hp.asStateFlow()

    private val _maxHp = MutableStateFlow(50)
    val maxHp = _maxHp.asStateFlow()

    /**
     * MP is not part of the saved entity. resumeGame rebuilds max MP from the level and refills
     * current MP to match.
     */
    private val _mp = MutableStateFlow(15)
    val mp = _mp.asStateFlow()

    private val _maxMp = MutableStateFlow(15)
    val maxMp = _maxMp.asStateFlow()

    private val _gold = MutableStateFlow(100)
    val gold = _gold.asStateFlow()

    private val _attack = MutableStateFlow(10)
    val attack = _attack.asStateFlow()

    private val _defense = MutableStateFlow(5)
    val defense = _defense.asStateFlow()

    private val _level = MutableStateFlow(1)
    val level = _level.asStateFlow()

    private val _exp = MutableStateFlow(0)
    val exp = _exp.asStateFlow()

    /**
     * Board index from 0 to 100. The same index selects the entry in boardCells, the screen cell
     * from getCellCoords and the route step in getNextIndex/getPrevIndex.
     */
    private val _currentPosition = MutableStateFlow(0)
    val currentPosition = _currentPosition.asStateFlow()

    /**
     * Inventory as a list that may hold duplicates; each use or purchase removes or adds one
     * occurrence. Some names also act as flags, for example the dice item that requestRollDice
     * checks for.
     */
    private val _items = MutableStateFlow<List<String>>(listOf("薬草"))
    val items = _items.asStateFlow()

    /**
     * Companions carry an hp that battle code changes in place on the objects themselves, and
     * after such changes the list is reassigned as a fresh copy.
     */
    private val _party = MutableStateFlow<List<Companion>>(emptyList())
    val party: StateFlow<List<Companion>> = _party.asStateFlow()

    private val _currentStage = MutableStateFlow(1)
    val currentStage = _currentStage.asStateFlow()

    /**
     * Replaced as a whole whenever the stage changes or a branch is chosen, because the cell
     * layout depends on the challenge flag.
     */
    private val _boardCellsState = MutableStateFlow<List<BoardCell>>(emptyList())
    val boardCellsFlow: StateFlow<List<BoardCell>> = _boardCellsState.asStateFlow()

    /**
     * Convenience getter that reads the current board snapshot, used when resolving the cell a
     * move lands on.
     */
    val boardCells: List<BoardCell>
        get() = _boardCellsState.value

    /**
     * Chooses the route at each fork (see getNextIndex) and the denser layout in generateStageMap.
     * It is reset to false at new game, resume and stage advance.
     */
    private val _isChallengeMode = MutableStateFlow(false)
    val isChallengeMode = _isChallengeMode.asStateFlow()

    private val _showBranchChoice = MutableStateFlow(false)
    val showBranchChoice = _showBranchChoice.asStateFlow()

    private val _showStatsDetail = MutableStateFlow(false)
    val showStatsDetail = _showStatsDetail.asStateFlow()

    /**
     * Single cursor shared by every menu. Its valid range depends on _screen and _battleMenuState,
     * which is why screen changes reset it.
     */
    private val _menuIndex = MutableStateFlow(0)
    val menuIndex = _menuIndex.asStateFlow()

    /**
     * Battle submenu: 0 is the four-command grid, 1 the two spells and 2 the herb list, as
     * dispatched in handleConsoleA.
     */
    private val _battleMenuState = MutableStateFlow(0)
    val battleMenuState = _battleMenuState.asStateFlow()

    /**
     * True from the start of the dice animation until the walk finishes; requestRollDice ignores
     * input while it is set.
     */
    private val _isRolling = MutableStateFlow(false)
    val isRolling = _isRolling.asStateFlow()

    private val _rollResult = MutableStateFlow(0)
    val rollResult = _rollResult.asStateFlow()

    /**
     * Set when the player holds the dice item, so the MAP cursor then picks a die face instead of
     * rolling at random.
     */
    private val _showDiceSelection = MutableStateFlow(false)
    val showDiceSelection = _showDiceSelection.asStateFlow()

    private val _activeEventText = MutableStateFlow("")
    val activeEventText = _activeEventText.asStateFlow()

    private val _activeEventSubText = MutableStateFlow("")
    val activeEventSubText = _activeEventSubText.asStateFlow()

    private val _combatLog = MutableStateFlow<List<String>>(emptyList())
    val combatLog = _combatLog.asStateFlow()

    private val _monster = MutableStateFlow<Monster?>(null)
    val monster = _monster.asStateFlow()

    private val _isPlayerTurn = MutableStateFlow(true)
    val isPlayerTurn = _isPlayerTurn.asStateFlow()

    private val _isBattleActive = MutableStateFlow(false)
    val isBattleActive = _isBattleActive.asStateFlow()

    private val _hasSavedGame = MutableStateFlow(false)
    val hasSavedGame = _hasSavedGame.asStateFlow()

    /**
     * Signed step count set by FORWARD (+) or BACKWARD (−) landings. It is applied and cleared
     * only when completeEvent dismisses the event screen.
     */
    private var pendingMovementSteps = 0
    /**
     * Set by startEncounter and read by executePlayerEscape (bosses block escape) and
     * handleBattleVictory (a boss win advances the stage).
     */
    private var isCurrentEncounterBoss = false

    /**
     * Kotlin runs initializers and init blocks in textual order, so these calls may only touch
     * properties declared above this block, such as _boardCellsState and _hasSavedGame. Moving the
     * block higher, or making these calls use fields declared later, would read uninitialized
     * values.
     */
    init {
        generateStageMap(1, false)
        checkSavedGame()
    }

    /**
     * Adventure log, newest entry first and capped at 15 by addLog.
     */
    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs = _logs.asStateFlow()

    /**
     * Looks up the saved state asynchronously, so hasSavedGame stays at its previous value until
     * the repository answers. The title menu size depends on this flag.
     */
    private fun checkSavedGame() {
        viewModelScope.launch {
            val saved = repository.getGameState()
            _hasSavedGame.value = saved != null
        }
    }

    // Fork List
    val forkIds = listOf(20, 50, 75)

    private val _defeatedBosses = MutableStateFlow<List<String>>(emptyList())
    val defeatedBosses: StateFlow<List<String>> = _defeatedBosses.asStateFlow()

    /**
     * currentMonster, diceValue, heroName and battleMessages are extra read-only views over
     * backing flows already exposed above; they always emit the same values as monster,
     * rollResult, playerName and combatLog.
     */
    val currentMonster: StateFlow<Monster?> = _monster.asStateFlow()

    val diceValue: StateFlow<Int> = _rollResult.asStateFlow()

    private val _lastMessage = MutableStateFlow("")
    val lastMessage: StateFlow<String> = _lastMessage.asStateFlow()

    val heroName: StateFlow<String> = _playerName.asStateFlow()

    private val _turnCount = MutableStateFlow(0)
    val turnCount: StateFlow<Int> = _turnCount.asStateFlow()

    val battleMessages: StateFlow<List<String>> = _combatLog.asStateFlow()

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

    val heroNames = listOf("あおい", "はると", "progate", "たぬきち", "Gem3", "ChatGPT", "うさみみ", "AoiHaru")

    /**
     * Maps a board index to a (column, row) pair on a five-column grid. Indices 0–19 zigzag five
     * cells per row: row 0 runs left to right, row 1 right to left, and so on; for example, 5
     * gives (4,1) and 10 gives (0,2). After each fork, the two route segments take their own cells
     * before they rejoin. Any index outside 0..100 falls back to (2,0).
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
     * Route graph for forward moves. The forks 20, 50 and 75 pick the challenge segment (21–29,
     * 51–59, 76–84) or the normal segment (30–39, 60–69, 85–93) according to the flag. Both
     * segments end by jumping to the merge cell 40, 70 or 94. Example: normal mode from 20 goes
     * 30…39, then 40; challenge mode goes 21…29, then 40.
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
     * Inverse of getNextIndex. The first cell of either segment steps back to its fork, and the
     * merge cells 40, 70 and 94 step back into the segment the flag selects. Example: at 40 in
     * challenge mode the previous cell is 29, otherwise 39. From 0 it returns −1, so callers clamp
     * the result.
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
     * Adds the companion tied to this cell, if that companion is not already in the party and the
     * party has fewer than three members. Otherwise it shows the plaza text. Defeated companions
     * are removed from _party by executeMonsterTurn, so landing here again lets the same one join
     * afresh at full stats.
     */
    private fun checkCompanionJoins(pos: Int) {
        val currentParty = _party.value.toMutableList()
        val hasLeon = currentParty.any { it.name == "戦士レオン" }
        val hasElsa = currentParty.any { it.name == "魔導士エルザ" }
        val hasMina = currentParty.any { it.name == "僧侶ミナ" }

        if (pos == 15 && !hasLeon && currentParty.size < 3) {
            // name, role, hp, maxHp, mp, maxMp, attack, defense, icon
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
            // A copied list is assigned instead of editing the current one in place, so collectors
            // get a new list value.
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
            triggerEvent("出会いの広場", "かつて仲間と出会った約束の地。昔懐かしい温かな絆を感じる。")
        }
    }

    /**
     * Display name for stages 1 to 5. Any other number gets the generic fallback title.
     */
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

    /**
     * Builds the 101-cell board. The `when` takes its first matching rule, so the fixed cells
     * (start, boss, companion, branch) win over the modular patterns. For example, 15 is COMPANION
     * even though 15 % 23 == 15 would make it FORWARD. Cell types depend only on the challenge
     * flag, never on stg; the stage changes only names. Example: cell 12 is TREASURE in normal
     * mode (12 % 11 == 1) and BATTLE in challenge mode (12 % 4 == 0).
     */
    fun generateStageMap(stg: Int, challenge: Boolean) {
        val cellsList = mutableListOf<BoardCell>()
        // 101 entries, so index 100 exists and holds the boss, matching the clamp in
        // movePlayerSteps.
        val size = 101 // 0 to 100
        for (i in 0 until size) {
            val type = when {
                i == 0 -> CellType.START
                i == 100 -> CellType.BOSS
                i == 15 || i == 45 || i == 70 -> CellType.COMPANION
                i == 20 || i == 50 || i == 75 -> CellType.BRANCH
                // Positions 7 + 23k and 15 + 23k (7, 15, 30, 38, 53…) push forward, unless a fixed
                // rule above claims them first.
                i % 23 == 7 || i % 23 == 15 -> CellType.FORWARD
                // Positions 11 + 23k and 19 + 23k (11, 19, 34, 42…) push backward when landed on.
                i % 23 == 11 || i % 23 == 19 -> CellType.BACKWARD
                else -> {
                    if (challenge) {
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
            val (col, row) = getCellCoords(i)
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
        // A single assignment, so observers never see a half-built board.
        _boardCellsState.value = cellsList
    }

    /**
     * Only NORMAL cell names use the stage prefix; every other type has a fixed name and
     * description whatever the stage.
     */
    private fun getCellThemeNameAndDesc(stg: Int, idx: Int, type: CellType): Pair<String, String> {
        val prefix = when (stg) {
            1 -> "樹海"
            2 -> "烈砂"
            3 -> "火山"
            4 -> "毒沼"
            5 -> "魔城"
            else -> "旅路"
        }
        val name = when (type) {
            CellType.START -> "スタート"
            CellType.BOSS -> "【ステージBOSS】"
            CellType.BRANCH -> "運命の分岐点"
            CellType.FORWARD -> "瞬足の風"
            CellType.BACKWARD -> "逆風の砂暴"
            CellType.BATTLE -> "魔物の牙痕"
            CellType.TREASURE -> "輝く宝箱"
            CellType.RECOVERY -> "旅人の休息処"
            CellType.SHOP -> "よろず買い処"
            CellType.EVENT -> "謎の占い師"
            CellType.NORMAL -> "${prefix}街道 $idx"
            CellType.GOAL -> "栄光のゴール"
            CellType.COMPANION -> "出会いの広場"
        }
        val desc = when (type) {
            CellType.START -> "すべての始まり。ここから進もう！"
            CellType.BOSS -> "魔の手先が待ち受ける！絶対に討ち倒せ！"
            CellType.BRANCH -> "旅の運命を左右する。AとB、どちらの道にいく？"
            CellType.FORWARD -> "追い風に乗って前進あるのみ！"
            CellType.BACKWARD -> "激しい突風！あえなく引き戻される..."
            CellType.BATTLE -> "潜んでいた魔物が行く手を塞ぐ！"
            CellType.TREASURE -> "中に何が入っているかは開けてのお楽しみ！"
            CellType.RECOVERY -> "温かな宿で身も心も完全回復できる。"
            CellType.SHOP -> "有益なアイテムを仕入れて旅を充実させよう。"
            CellType.EVENT -> "何が起きるか予期せぬ不思議に身を任せる。"
            CellType.NORMAL -> "平坦で静かな道。焦らずのんびり進んでいこう。"
            CellType.GOAL -> "世界を魔の手から救った記念すべき栄光のゴールです！"
            // Companion descriptions are keyed by the fixed companion cells 15, 45 and 70, the
            // same cells checkCompanionJoins uses.
            CellType.COMPANION -> when (idx) {
                15 -> "頼もしい戦士【戦士レオン】があなたを待っている！"
                45 -> "華麗な魔術師【魔導士エルザ】があなたを待っている！"
                70 -> "心優しい神官【僧侶ミナ】があなたを待っている！"
                else -> "未来の仲間があなたとの約束を待っている。"
            }
        }
        return Pair(name, desc)
    }

    fun toggleStatsDetail() {
        _showStatsDetail.value = !_showStatsDetail.value
    }

    fun changePlayerName(newName: String) {
        _playerName.value = newName
    }

    /**
     * Runs in a coroutine, so the screen switches to MAP only after the clear call returns. The
     * saved state is cleared first, then stats, stage, mode and board are reset, and a fresh save
     * is written at the end so a resume point exists right away.
     */
    fun startNewGame() {
        viewModelScope.launch {
            if (_playerName.value.isBlank()) {
                _playerName.value = "勇者"
            }
            repository.clearGameState()
            resetPlayerStats()
            _currentStage.value = 1
            _isChallengeMode.value = false
            generateStageMap(1, false)
            _screen.value = GameScreen.MAP
            _menuIndex.value = 0
            addLog("すごろくクエストの新たな冒険が始まった！")
            saveGameProgress()
        }
    }

    /**
     * Does nothing if no state is stored. Otherwise it restores the saved numeric fields and then
     * unpacks the item string, which also carries the stage and the companions. The stage board is
     * rebuilt in the non-challenge layout, because the challenge flag is not part of the saved
     * entity.
     */
    fun resumeGame() {
        viewModelScope.launch {
            val state = repository.getGameState()
            if (state != null) {
                _playerName.value = state.playerName
                _currentPosition.value = state.currentPosition
                _hp.value = state.hp
                _maxHp.value = state.maxHp
                _gold.value = state.gold
                _attack.value = state.attack
                _defense.value = state.defense
                _level.value = state.level
                _exp.value = state.exp
                // アイテムCSVにはステージ番号（STAGE:）と仲間データ（COMPANION:）も混在している
                val itemsLoaded = if (state.itemsCsv.isBlank()) emptyList() else state.itemsCsv.split(",")
                val extractedItems = mutableListOf<String>()
                val loadedCompanions = mutableListOf<Companion>()
                var loadedStage = 1
                // Example: "薬草,STAGE:2,COMPANION:…" yields items ["薬草"], stage 2 and one
                // companion. Blank pieces are skipped, and anything without a known prefix is kept
                // as an item.
                itemsLoaded.forEach { s ->
                    when {
                        s.startsWith("STAGE:") -> {
                            // A malformed number after "STAGE:" leaves the stage at 1.
                            s.substringAfter("STAGE:").toIntOrNull()?.let { loadedStage = it }
                        }
                        s.startsWith("COMPANION:") -> {
                            deserializeCompanion(s)?.let { loadedCompanions.add(it) }
                        }
                        s.isNotBlank() -> {
                            extractedItems.add(s)
                        }
                    }
                }
                _items.value = extractedItems
                _party.value = loadedCompanions
                _currentStage.value = loadedStage
                generateStageMap(loadedStage, false)
                // Max MP comes from the level alone: level 3 gives 25, which matches 15 at level 1
                // plus 5 per level-up in gainExp. The +3 boosts from randomEventBoostMp are not
                // part of this formula.
                _maxMp.value = state.level * 5 + 10
                _mp.value = _maxMp.value
                _screen.value = GameScreen.MAP
                _menuIndex.value = 0
                // Cleared so the title menu stops offering resume until checkSavedGame runs again
                // on return to the title.
                _hasSavedGame.value = false
                addLog("前回の足跡から旅を再開しました！")
            }
        }
    }

    // "COMPANION:" の後に ":" 区切りで9項目が続く形式を復元する
    private fun deserializeCompanion(str: String): Companion? {
        // Expects at least nine ':'-separated fields after the prefix, in the order written by
        // saveGameProgress: name, role, hp, maxHp, mp, maxMp, attack, defense, icon. For example,
        // "COMPANION:戦士レオン:戦士:60:60:10:10:14:8:🤺". Too few fields, or a non-numeric value that
        // makes toInt throw, returns null, so that companion is dropped from the loaded party.
        try {
            if (!str.startsWith("COMPANION:")) return null
            val parts = str.substringAfter("COMPANION:").split(":")
            if (parts.size >= 9) {
                return Companion(
                    parts[0], parts[1], parts[2].toInt(), parts[3].toInt(),
                    parts[4].toInt(), parts[5].toInt(), parts[6].toInt(), parts[7].toInt(), parts[8]
                )
            }
        } catch (e: Exception) { e.printStackTrace() }
        return null
    }

    /**
     * Resets only the hero's stats, position, items and party. Stage, challenge mode and board are
     * reset separately by startNewGame.
     */
    private fun resetPlayerStats() {
        _hp.value = 50
        _maxHp.value = 50
        _mp.value = 15
        _maxMp.value = 15
        _gold.value = 100
        _attack.value = 10
        _defense.value = 5
        _level.value = 1
        _exp.value = 0
        _currentPosition.value = 0
        _items.value = listOf("薬草")
        _party.value = emptyList()
    }

    // ========================================================
    // ランキング画面
    // ========================================================

    fun showLeaderboard() {
        // Opening the leaderboard puts the shared cursor back at the top.
        _screen.value = GameScreen.LEADERBOARD
        _menuIndex.value = 0
    }

    /**
     * Clears the map overlays and checks the save again, so the title menu shows the right number
     * of options.
     */
    fun returnToTitle() {
        _screen.value = GameScreen.TITLE
        _menuIndex.value = 0
        _showStatsDetail.value = false
        _showBranchChoice.value = false
        checkSavedGame()
    }

    /**
     * Moves the shared cursor with wrap-around, using a layout that depends on the screen. Title:
     * indices 0..2 when a save exists (new, resume, leaderboard), otherwise 0..1. Map dice picker:
     * 0..5 for faces 1..6. Battle main menu: a 2×2 grid with 0 and 1 on top and 2 and 3 below, so
     * each direction toggles row or column; for example, 0 RIGHT gives 1 and 1 DOWN gives 3. Other
     * screens ignore the input.
     */
    fun navigateMenu(direction: String) {
        val curr = _menuIndex.value
        when (_screen.value) {
            GameScreen.TITLE -> {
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
                    // With exactly two spells, any direction just toggles between them.
                    if (direction in listOf("UP", "DOWN", "LEFT", "RIGHT")) {
                        _menuIndex.value = if (curr == 0) 1 else 0
                    }
                } else if (_battleMenuState.value == 2) {
                    // Filtering to herbs and then taking distinct leaves at most one entry, so the
                    // cursor stays at 0 in this submenu.
                    val itemsList = _items.value.filter { it == "薬草" }.distinct()
                    val maxItemIdx = maxOf(0, itemsList.size - 1)
                    when (direction) {
                        "UP" -> _menuIndex.value = if (curr > 0) curr - 1 else maxItemIdx
                        "DOWN" -> _menuIndex.value = if (curr < maxItemIdx) curr + 1 else 0
                    }
                }
            }
            // Wraps over the shop list; with five items, UP from 0 goes to 4.
            GameScreen.SHOP -> {
                val shopSize = shopItems.size
                when (direction) {
                    "UP" -> _menuIndex.value = if (curr > 0) curr - 1 else shopSize - 1
                    "DOWN" -> _menuIndex.value = if (curr < shopSize - 1) curr + 1 else 0
                }
            }
            else -> {}
        }
    }

    /**
     * Name-to-price pairs. Their order defines the shop cursor index used by navigateMenu and
     * handleConsoleA.
     */
    val shopItems = listOf(
        "薬草" to 30,
        "魔力の実" to 40,
        "力の指輪" to 80,
        "守りの盾" to 80,
        "奇跡のダイス" to 60
    )

    /**
     * Confirm button. What each cursor value means follows the same layouts as navigateMenu: on
     * the title screen, index 1 means resume or leaderboard depending on whether a save exists. On
     * the map, an open branch prompt takes priority over the dice picker, which takes priority
     * over a normal roll.
     */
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
                if (_showBranchChoice.value) {
                    chooseBranch(true)
                } else if (_showDiceSelection.value) {
                    // Cursor 0..5 becomes die face 1..6.
                    selectMiracleDiceValue(_menuIndex.value + 1)
                } else {
                    requestRollDice()
                }
            }
            GameScreen.BATTLE -> {
                if (_battleMenuState.value == 0) {
                    when (_menuIndex.value) {
                        0 -> executePlayerAttack()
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
                    // With no herb left, confirming just returns to the main battle menu.
                    if (_items.value.contains("薬草")) {
                        useBattleHerb()
                    } else {
                        _battleMenuState.value = 0
                    }
                }
            }
            GameScreen.SHOP -> {
                // A cursor outside the list, for example one set through setManualMenuIndex, falls
                // back to the first shop item.
                val item = shopItems.getOrNull(_menuIndex.value) ?: shopItems.first()
                buyShopItem(item.first, item.second)
            }
            GameScreen.EVENT -> {
                // Confirming an event goes through completeEvent, which also applies any pending
                // forward or backward push.
                completeEvent()
            }
            GameScreen.GAME_OVER, GameScreen.GAME_CLEAR -> {
                returnToTitle()
            }
            GameScreen.LEADERBOARD -> {
                returnToTitle()
            }
        }
    }

    /**
     * Back button. On the map, it cancels the dice picker (which still rolls, at random), then
     * answers the branch prompt with the normal route, and otherwise toggles the stats panel. In
     * battle it only leaves a submenu.
     */
    fun handleConsoleB() {
        when (_screen.value) {
            GameScreen.MAP -> {
                if (_showDiceSelection.value) {
                    cancelMiracleDice()
                } else if (_showBranchChoice.value) {
                    chooseBranch(false)
                } else {
                    toggleStatsDetail()
                }
            }
            GameScreen.BATTLE -> {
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

    /**
     * Sets the cursor without a range check. The handlers that read it either use getOrNull or
     * match specific values.
     */
    fun setManualMenuIndex(idx: Int) {
        _menuIndex.value = idx
    }

    /**
     * Ignored while a roll is in progress or a branch is pending. If the player owns the dice
     * item, the picker opens instead and the item is consumed only when a face is chosen.
     */
    fun requestRollDice() {
        if (_isRolling.value || _showBranchChoice.value) return
        if (_items.value.contains("奇跡のダイス")) {
            _showDiceSelection.value = true
            _menuIndex.value = 0
        } else {
            rollDiceAndMove(null)
        }
    }

    /**
     * Removes one copy of the dice item and then moves exactly the chosen number of cells.
     */
    fun selectMiracleDiceValue(value: Int) {
        _showDiceSelection.value = false
        val updatedItems = _items.value.toMutableList()
        updatedItems.remove("奇跡のダイス")
        _items.value = updatedItems
        rollDiceAndMove(value)
    }

    /**
     * Cancelling keeps the dice item and makes a normal random roll.
     */
    fun cancelMiracleDice() {
        _showDiceSelection.value = false
        rollDiceAndMove(null)
    }

    /**
     * Shows 15 random faces 60 ms apart (about 0.9 s) for the animation. The last random face
     * becomes the result unless a value was forced by the dice item.
     */
    private fun rollDiceAndMove(forcedValue: Int?) {
        viewModelScope.launch {
            _isRolling.value = true
            var simulatedRoll = 1
            for (i in 0..14) {
                simulatedRoll = Random.nextInt(1, 7)
                _rollResult.value = simulatedRoll
                delay(60)
            }
            val finalRoll = forcedValue ?: simulatedRoll
            _rollResult.value = finalRoll

            movePlayerSteps(finalRoll)
            // Cleared only once the walk has landed, so a roll requested mid-walk is ignored too.
            _isRolling.value = false
        }
    }

    /**
     * Moves one cell per step with a 120 ms pause, so observers of currentPosition animate the
     * walk. Reaching 100 stops the walk there, and passing onto a fork cell ends it early, so the
     * branch choice happens before any further move. Example: from 18 with a roll of 5, the walk
     * goes 19, 20 and stops on the fork. The next roll from 20 follows the route chosen there.
     */
    internal suspend fun movePlayerSteps(steps: Int) {
        var targetIndex = _currentPosition.value

        for (i in 1..steps) {
            val nextIndex = getNextIndex(targetIndex, _isChallengeMode.value)
            // Any step that would reach or pass 100 lands on the boss cell, and the remaining
            // steps are discarded.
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
            if (targetIndex in forkIds) {
                break // 残り歩数は処理中断
            }
        }

        // Falls back to the last cell, then to a start cell, if the index is missing from the
        // board, so landing always resolves to some cell.
        val targetCell = boardCells.getOrNull(targetIndex) ?: boardCells.lastOrNull() ?: BoardCell(0, "スタート", CellType.START, 0, 0, "")
        handleTileLanding(targetCell)
    }

    // Walks back one cell at a time, stopping at the start, then resolves the landed cell
    internal suspend fun movePlayerStepsBackward(steps: Int) {
        var current = _currentPosition.value
        for (i in 1..steps) {
            current = getPrevIndex(current, _isChallengeMode.value)
            // getPrevIndex returns −1 from cell 0, so the position is clamped at the start and the
            // rest of the steps are dropped. Unlike forward moves, backward moves do not stop at
            // forks.
            if (current <= 0) {
                current = 0
                _currentPosition.value = current
                delay(120L)
                break
            }
            _currentPosition.value = current
            delay(120L)
        }
        // Same fallback idea as forward moves, but it prefers the first cell.
        val landedCell = boardCells.getOrNull(current)
            ?: boardCells.firstOrNull()
            ?: BoardCell(0, "スタート", CellType.START, 0, 0, "")
        handleTileLanding(landedCell)
    }

    /**
     * Requests a save, then resolves the landed cell by its type. Most outcomes end on the EVENT
     * screen through triggerEvent. BATTLE and BOSS open combat, SHOP opens the shop directly, and
     * BRANCH only raises the prompt flag.
     */
    private fun handleTileLanding(cell: BoardCell) {
        viewModelScope.launch {
            // Record state automatically on board movement or event progression
            saveGameProgress()

            when (cell.type) {
                CellType.START -> triggerEvent("スタート地点", "ここからすべての伝説が芽吹く。進もう！")
                CellType.NORMAL -> {
                    triggerEvent(
                        cell.name,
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
                    // nextInt's upper bound is exclusive, so the push is 2 to 5 cells. It is
                    // stored now and applied only after the player dismisses the event.
                    val steps = Random.nextInt(2, 6)
                    pendingMovementSteps = steps
                    triggerEvent(
                        "💨 瞬足の追い風",
                        "神秘的な上昇気流に包まれた！\nプレイヤーは $steps マス前方に押し出されます！"
                    )
                }
                CellType.BACKWARD -> {
                    // The pull back is 1 to 3 cells, stored as a negative count for completeEvent.
                    val steps = Random.nextInt(1, 4)
                    pendingMovementSteps = -steps
                    triggerEvent(
                        "🌪️ 逆風の砂暴",
                        "吹き荒れる激しい竜巻に直撃した！\nあえなく $steps マス後方に押し戻されます！"
                    )
                }
                CellType.BRANCH -> {
                    // Only the flag is set here; handleConsoleA and handleConsoleB then call
                    // chooseBranch with the player's answer.
                    _showBranchChoice.value = true
                }
                CellType.RECOVERY -> {
                    // The gain is computed before refilling, so it reports the real amount: at
                    // 30/50 HP the message shows +20.
                    val recoveredHp = _maxHp.value - _hp.value
                    _hp.value = _maxHp.value
                    _mp.value = _maxMp.value
                    triggerEvent(
                        cell.name,
                        "旅人の宿で美味しい食事と深い睡眠をとりました。\n心と体が全回復しました！(HP+$recoveredHp/MP全回復)"
                    )
                }
                CellType.SHOP -> {
                    _screen.value = GameScreen.SHOP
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

    /**
     * Sets the route flag and rebuilds the board, since both the next-step routing from the fork
     * and the cell layout depend on it. The position stays on the fork cell. The chosen mode lasts
     * until the stage boss is beaten.
     */
    fun chooseBranch(chooseChallenge: Boolean) {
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

    /**
     * Cells up to index 30 give 25–59 gold, later cells give 75–179, and challenge mode doubles
     * either amount; for example, 100 at cell 45 in challenge mode becomes 200. On cell indices
     * that are multiples of 33, the ring is added, with +3 attack, only if the player does not
     * already hold one.
     */
    private fun executeTreasureChest(cellIndex: Int) {
        viewModelScope.launch {
            val multiplier = if (_isChallengeMode.value) 2 else 1
            val baseGold = if (cellIndex <= 30) Random.nextInt(25, 60) else Random.nextInt(75, 180)
            val goldObtained = baseGold * multiplier
            _gold.value += goldObtained

            // Every 33rd cell holds the rare ring, obtainable only once
            var specialItemObtained: String? = null
            if (cellIndex % 33 == 0) {
                if (!_items.value.contains("力の指輪")) {
                    specialItemObtained = "力の指輪"
                }
            }

            if (specialItemObtained != null) {
                val newItems = _items.value.toMutableList()
                newItems.add(specialItemObtained)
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

    /**
     * Six events of equal weight. Each effect is applied before its text is shown. The pit leaves
     * at least 1 HP, so it cannot end the game, and the fairy spring caps HP and MP at their
     * maximums.
     */
    private fun executeRandomEvent() {
        val events = listOf(
            Triple("妖精のいずみ", "透き通るハープの音が響く。妖精の加護が現れ、HPとMPが25上昇した！", fun() {
                _hp.value = (_hp.value + 25).coerceAtMost(_maxHp.value)
                _mp.value = (_mp.value + 25).coerceAtMost(_maxMp.value)
            }),
            Triple("急な落とし穴", "地盤が崩れ、トゲだらけの落とし穴に直撃！ダメージを 15 食らってしまった！", fun() {
                _hp.value = (_hp.value - 15).coerceAtLeast(1)
            }),
            Triple("旅の老賢者", "白髭の老賢者から必勝の奥義を授かった。お礼に経験値を 30 もらった！", {
                // Any level-up text returned by gainExp is discarded here; only the fixed event
                // text is shown.
                randomEventGainExp()
            }),
            Triple("草むらの財布", "しげみの陰に、誰かが落とした金貨の入った小袋を発見！50ゴールドを獲得！", {
                randomEventGainGold()
            }),
            Triple("スリのゴブリン", "すばしっこいスリに囲まれた！金貨を 30 ゴールド盗まれてしまった！", {
                randomEventLoseGold()
            }),
            Triple("不思議な神像", "道を塞ぐ古代の石像。手を触れると眠れる魔力が共鳴し、最大MPが 3 恒久上昇した！", {
                randomEventBoostMp()
            })
        )
        
        // Picks uniformly from the six entries, so each event has a one-in-six chance.
        val chosen = events.random()
        chosen.third.invoke()
        triggerEvent(chosen.first, chosen.second)
    }

    // --- 乱数イベント効果 ---
    private fun randomEventGainExp(): String {
        return gainExp(30)
    }

    private fun randomEventGainGold() {
        _gold.value += 50
    }

    private fun randomEventLoseGold() {
        // The loss is floored at zero: holding 20 gold leaves 0, not −10.
        _gold.value = Math.max(0, _gold.value - 30)
    }

    private fun randomEventBoostMp() {
        // Raising current MP together with the maximum keeps the ratio and never pushes current
        // above max.
        _maxMp.value += 3
        _mp.value += 3
    }

    /**
     * Shows a titled message on the EVENT screen. The player returns to the map through
     * completeEvent.
     */
    private fun triggerEvent(title: String, description: String) {
        _activeEventText.value = title
        _activeEventSubText.value = description
        _screen.value = GameScreen.EVENT
    }

    /**
     * The pending push is read and zeroed before anything else, so a second confirm cannot apply
     * it twice. A nonzero count is passed to the completeEvent(Int) overload inside a coroutine.
     * With no push, the screen goes back to MAP and progress is saved.
     */
    fun completeEvent() {
        val steps = pendingMovementSteps
        pendingMovementSteps = 0
        if (steps != 0) {
            viewModelScope.launch {
                completeEvent(steps)
            }
        } else {
            _screen.value = GameScreen.MAP
            saveGameProgress()
        }
    }

    /**
     * Adds experience and then levels up as many times as the total allows. Each level-up
     * subtracts that level's requirement, adds +15 max HP, +5 max MP, +4 attack and +3 defense,
     * and fully refills HP and MP. Example: level 1 with 30 exp gains 60, giving 90; 90 ≥ 35 makes
     * it level 2 with 55, and 55 < 80 stops the loop. The returned text lists each level reached.
     */
    private fun gainExp(amount: Int): String {
        _exp.value += amount
        var log = "経験値を $amount 獲得しました。"
        var req = getExpRequirement(_level.value)
        while (_exp.value >= req) {
            _exp.value -= req
            _level.value += 1
            _maxHp.value += 15
            _hp.value = _maxHp.value
            _maxMp.value += 5
            _mp.value = _maxMp.value
            _attack.value += 4
            _defense.value += 3
            log += "\n★ レベルアップ！ 勇者はレベル ${_level.value} に到達しました！ 生命力がみなぎり全回復した！"
            req = getExpRequirement(_level.value)
        }
        return log
    }

    private fun getExpRequirement(lvl: Int): Int {
        // The requirement grows with the square of the level: level 1 needs 35, level 2 needs 80,
        // level 3 needs 155.
        return 20 + (lvl * lvl * 15)
    }

    // --- ショップ操作 ---
    fun buyShopItem(itemName: String, price: Int): Boolean {
        // Returns false and changes nothing when gold is short. Otherwise it charges, adds the
        // item and applies equipment bonuses at once. Each ring or shield bought adds its +3
        // again.
        if (_gold.value >= price) {
            _gold.value -= price
            val updated = _items.value.toMutableList()
            updated.add(itemName)
            _items.value = updated
            
            // 装備ならステータス加算
            if (itemName == "力の指輪") {
                _attack.value += 3
            } else if (itemName == "守りの盾") {
                _defense.value += 3
            }
            
            saveGameProgress()
            return true
        }
        return false
    }

    /**
     * Leaving the shop saves, so the purchases made there persist.
     */
    fun leaveShop() {
        _screen.value = GameScreen.MAP
        saveGameProgress()
    }

    // --- バトルシステム操作 ---
    private fun startEncounter(cellIndex: Int, isBoss: Boolean = false) {
        // Prepares a new battle by clearing the log, resetting the menu and recording whether it
        // is a boss fight. The monster depends on the stage. Ordinary cells alternate by index
        // parity: even indices get the first monster of the pair and odd indices the second, so
        // cell 8 on stage 1 gives the first one.
        _combatLog.value = emptyList()
        _battleMenuState.value = 0
        _menuIndex.value = 0
        isCurrentEncounterBoss = isBoss

        val stg = _currentStage.value
        val m = if (isBoss) {
            when (stg) {
                1 -> Monster("樹海の王キマイラ", 65, 65, 14, 3, 60, 100, "goblin")
                2 -> Monster("烈砂の番人スフィンクス", 95, 95, 18, 4, 100, 150, "dragon")
                3 -> Monster("極氷のアイスゴーレム", 130, 130, 22, 5, 160, 200, "dragon")
                4 -> Monster("深王デスサイズ群星", 170, 170, 26, 6, 240, 300, "boss")
                5 -> Monster("大魔王エビルザード", 260, 260, 33, 8, 500, 1000, "boss")
                else -> Monster("魔界の大魔王", 260, 260, 33, 8, 500, 1000, "boss")
            }
        } else {
            when (stg) {
                1 -> if (cellIndex % 2 == 0) Monster("ぷるぷるスライム", 25, 25, 8, 2, 12, 15, "slime") else Monster("森のコブリン", 35, 35, 11, 3, 18, 25, "goblin")
                2 -> if (cellIndex % 2 == 0) Monster("お砂スライム", 45, 45, 13, 3, 24, 35, "slime") else Monster("バットバット鬼", 55, 55, 15, 4, 35, 45, "goblin")
                3 -> if (cellIndex % 2 == 0) Monster("炎龍トカゲ", 70, 70, 17, 4, 45, 55, "dragon") else Monster("マグマ魔獣", 85, 85, 20, 5, 60, 70, "goblin")
                4 -> if (cellIndex % 2 == 0) Monster("どくどくスライム", 95, 95, 22, 5, 80, 85, "slime") else Monster("呪術シャドウナイト", 115, 115, 24, 7, 110, 110, "dragon")
                5 -> if (cellIndex % 2 == 0) Monster("魔神ガーゴイル", 135, 135, 27, 7, 150, 150, "boss") else Monster("ダークドラゴン零式", 165, 165, 30, 8, 200, 200, "dragon")
                else -> Monster("スライム", 25, 25, 7, 2, 10, 20, "slime")
            }
        }
        _monster.value = m
        _isPlayerTurn.value = true
        _isBattleActive.value = true
        // The screen switches last, after the monster and turn flags are set, so the battle screen
        // opens with everything in place.
        _screen.value = GameScreen.BATTLE
        addCombatLog("${m.name} が立ちはだかった！")
    }

    /**
     * Ignored unless it is the player's turn in an active battle. The hero hits first, then each
     * companion alive at that moment hits in party order, and victory is checked after every hit.
     * Only when the monster survives them all does it take its turn.
     */
    fun executePlayerAttack() {
        if (!_isPlayerTurn.value || !_isBattleActive.value) return
        viewModelScope.launch {
            val target = _monster.value ?: return@launch
            // Cleared before the first delay, so repeated presses during the animation are
            // rejected by the guard above.
            _isPlayerTurn.value = false

            // nextInt(1, 11) == 10 is a one-in-ten critical hit.
            val isCrit = Random.nextInt(1, 11) == 10
            var damage = _attack.value - target.def
            // A critical hit ignores defense. Attack 10 against defense 3 normally deals 7 ± 1
            // (6–8), while a critical deals 15 ± 1.
            if (isCrit) damage = (_attack.value * 1.5).toInt()
            // Every hit deals at least 2 damage, however high the defense.
            damage = Math.max(2, damage + Random.nextInt(-1, 2))

            val newHp = Math.max(0, target.hp - damage)
            var currMonster = target.copy(hp = newHp)
            _monster.value = currMonster

            if (isCrit) addCombatLog("★会心の一撃！ ${_playerName.value} の強烈な一撃が炸裂！")
            else addCombatLog("${_playerName.value} の攻撃！")
            addCombatLog("${currMonster.name} に $damage ダメージ！")
            delay(600)

            if (currMonster.hp <= 0) {
                handleBattleVictory(currMonster)
                return@launch
            }

            // 集結した仲間たちのサポート攻撃
            val activeCompanions = _party.value.filter { it.hp > 0 }
            for (comp in activeCompanions) {
                val isCritical = Random.nextInt(1, 11) == 10
                var compDamage = comp.attack - currMonster.def
                if (isCritical) compDamage = (comp.attack * 1.5).toInt()
                compDamage = Math.max(2, compDamage + Random.nextInt(-1, 2))
                
                val compHp = Math.max(0, currMonster.hp - compDamage)
                currMonster = currMonster.copy(hp = compHp)
                _monster.value = currMonster

                // The role string only chooses the message and side effect. Only the "僧侶" role
                // also heals the hero and every party member by 5, capped at their maximums.
                if (comp.role == "魔術") {
                    addCombatLog("✨ エルザの呪文攻撃！【炎熱弾】！")
                } else if (comp.role == "僧侶") {
                    addCombatLog("🌸 ミナの神聖祈り！【神聖光ブロー】！")
                    // 僧侶の効果：味方全員回復
                    _hp.value = Math.min(_maxHp.value, _hp.value + 5)
                    _party.value.forEach { it.hp = Math.min(it.maxHp, it.hp + 5) }
                    _party.value = _party.value.toList() // 描画トリガー
                    addCombatLog("神聖な祈りで全員のHPが 5 回復した！")
                } else {
                    addCombatLog("🗡️ ${comp.name} の重厚な斬撃！")
                }
                addCombatLog("${currMonster.name} に $compDamage ダメージ！")
                delay(600)
                if (currMonster.hp <= 0) {
                    handleBattleVictory(currMonster)
                    return@launch
                }
            }

            // 敵のターンへ
            executeMonsterTurn()
        }
    }

    /**
     * Costs 4 MP and heals 35 HP, capped at the maximum, for the hero and every companion still
     * standing. It then hands the turn to the monster. With too little MP it logs the failure and
     * goes back to the main menu without using the turn.
     */
    fun castPlayerHeal() {
        if (!_isPlayerTurn.value || !_isBattleActive.value) return
        if (_mp.value < 4) {
            addCombatLog("呪文用の魔力(MP)が足りない！")
            _battleMenuState.value = 0
            _menuIndex.value = 0
            return
        }
        
        viewModelScope.launch {
            _isPlayerTurn.value = false
            _mp.value -= 4
            val healAmount = 35
            _hp.value = min(_maxHp.value, _hp.value + healAmount)
            
            // Heal living companions too
            _party.value.forEach { c ->
                if (c.hp > 0) {
                    c.hp = min(c.maxHp, c.hp + healAmount)
                }
            }
            _party.value = _party.value.toList() // trigger state flow
            
            addCombatLog("${_playerName.value} は回復呪文【ヒール】を唱えた！")
            addCombatLog("全員のHPが $healAmount 回復した！")
            
            _battleMenuState.value = 0
            _menuIndex.value = 0
            
            delay(800)
            executeMonsterTurn()
        }
    }

    /**
     * Costs 6 MP and deals 25 plus −1..2 damage (24–27), ignoring the monster's defense. With too
     * little MP the turn is kept and the main menu returns.
     */
    fun castPlayerFireBolt() {
        if (!_isPlayerTurn.value || !_isBattleActive.value) return
        if (_mp.value < 6) {
            addCombatLog("呪文用の魔力(MP)が足りない！")
            _battleMenuState.value = 0
            _menuIndex.value = 0
            return
        }
        
        viewModelScope.launch {
            val currMonster = _monster.value ?: return@launch
            _isPlayerTurn.value = false
            _mp.value -= 6
            
            val baseDamage = 25
            val damage = baseDamage + Random.nextInt(-1, 3)
            // Clamped so monster HP never goes below zero; the victory check below relies on
            // newMonsterHp.
            val newMonsterHp = max(0, currMonster.hp - damage)
            _monster.value = currMonster.copy(hp = newMonsterHp)
            
            addCombatLog("${_playerName.value} は火炎呪文【メラ】を放った！")
            addCombatLog("${currMonster.name} に激しい爆炎！ $damage ダメージ！")
            
            _battleMenuState.value = 0
            _menuIndex.value = 0
            
            delay(800)
            
            if (newMonsterHp <= 0) {
                // The pre-hit monster is passed on; handleBattleVictory reads only its name and
                // rewards, which the HP copy does not change.
                handleBattleVictory(currMonster)
            } else {
                executeMonsterTurn()
            }
        }
    }

    /**
     * Uses one herb for +35 HP, capped at max HP, and ends the turn. Without a herb, it logs the
     * fact and keeps the turn.
     */
    fun useBattleHerb() {
        if (!_isPlayerTurn.value || !_isBattleActive.value) return
        if (!_items.value.contains("薬草")) {
            addCombatLog("どうぐ袋に【薬草】が見当たらない！")
            _battleMenuState.value = 0
            _menuIndex.value = 0
            return
        }

        viewModelScope.launch {
            _isPlayerTurn.value = false
            val newItems = _items.value.toMutableList()
            newItems.remove("薬草")
            _items.value = newItems
            
            val recovered = 35
            _hp.value = min(_maxHp.value, _hp.value + recovered)
            
            addCombatLog("${_playerName.value} は薬草を飲み干した！ HPが $recovered 回復！")
            
            _battleMenuState.value = 0
            _menuIndex.value = 0
            
            delay(800)
            executeMonsterTurn()
        }
    }

    /**
     * A boss fight refuses to let the player escape without using the turn. Otherwise it is a 50%
     * roll. Success ends the battle, moves the player one cell back along the current route
     * without resolving that cell, and saves. Failure gives the monster a turn.
     */
    fun executePlayerEscape() {
        if (!_isPlayerTurn.value || !_isBattleActive.value) return
        if (isCurrentEncounterBoss) {
            addCombatLog("立ちはだかるエリアBOSSからは絶対に逃げられない！")
            return
        }

        viewModelScope.launch {
            _isPlayerTurn.value = false
            addCombatLog("${_playerName.value} は全速力で逃走を試みた！")
            delay(700)

            val escaped = Random.nextInt(1, 3) == 1 // 50%
            if (escaped) {
                addCombatLog("敵のひるみをついて、首尾よく逃げ出すことに成功した！")
                delay(800)
                _isBattleActive.value = false
                // Steps the player back one square along the route taken, never below 0.
                _currentPosition.value = max(0, getPrevIndex(_currentPosition.value, _isChallengeMode.value))
                _screen.value = GameScreen.MAP
                saveGameProgress()
            } else {
                addCombatLog("しかし！敵に先回りされ退路を封じられてしまった！")
                delay(800)
                executeMonsterTurn()
            }
        }
    }

    /**
     * The monster picks uniformly among the hero and the living companions. If Leon is alive and
     * not already the target, he steps in with probability 45 in 99, since nextInt(1, 100) yields
     * 1..99. Damage is attack minus the target's defense ± 1, at least 2. Example: attack 14
     * against defense 5 gives 8–10.
     */
    private suspend fun executeMonsterTurn() {
        val currMonster = _monster.value ?: return
        if (currMonster.hp <= 0) return

        val aliveCompanions = _party.value.filter { it.hp > 0 }
        val targetIdx = Random.nextInt(0, 1 + aliveCompanions.size)
        var targetedName = _playerName.value
        var isPlayerTargeted = (targetIdx == 0)
        // Index 0 means the hero, so the companion is at targetIdx − 1 in the living list.
        var targetCompanion = if (!isPlayerTargeted) aliveCompanions[targetIdx - 1] else null

        if (targetCompanion != null) {
            targetedName = targetCompanion.name
        }

        // The warrior may step in and take the hit for another target
        val leon = _party.value.find { it.name == "戦士レオン" && it.hp > 0 }
        var isIntercepted = false
        if (leon != null && targetedName != "戦士レオン") {
            if (Random.nextInt(1, 100) <= 45) {
                isIntercepted = true
                targetedName = "戦士レオン"
                isPlayerTargeted = false
                targetCompanion = leon
            }
        }

        val targetDefense = if (isPlayerTargeted) _defense.value else (targetCompanion?.defense ?: 5)
        val monsterDamage = max(2, currMonster.attack - targetDefense + Random.nextInt(-1, 2))

        addCombatLog(currMonster.name + " の苛烈な強打！")
        if (isIntercepted) {
            addCombatLog("🛡️ 戦士レオンが身を呈して盾となり、攻撃をインターセプト！")
        }

        if (isPlayerTargeted) {
            val newHp = max(0, _hp.value - monsterDamage)
            _hp.value = newHp
            addCombatLog(_playerName.value + " は " + monsterDamage + " のダメージを受けた！")

            delay(1000)
            // At 0 HP the turn is not handed back; defeat ends the battle instead.
            if (newHp <= 0) {
                handleBattleDefeat()
            } else {
                _isPlayerTurn.value = true
            }
        } else {
            val comp = targetCompanion ?: run {
                _isPlayerTurn.value = true
                return
            }
            val newHp = max(0, comp.hp - monsterDamage)
            comp.hp = newHp
            addCombatLog(comp.name + " は " + monsterDamage + " のダメージを受けた！")

            delay(1000)
            // A companion who survives keeps their place; the party list is reassigned after the
            // in-place HP change.
            if (newHp > 0) {
                _party.value = _party.value.toList()
                _isPlayerTurn.value = true
            } else {
                addCombatLog("💀 " + comp.name + " は力尽き、倒れてしまった……")
                addCombatLog("💨 " + comp.name + " は戦闘不能となり、パーティーを離脱した！")
                delay(1200)
                // A downed companion is removed by name, which is also what lets them rejoin later
                // at their companion cell.
                _party.value = _party.value.filter { it.name != comp.name }
                _isPlayerTurn.value = true
            }
        }
    }

    /**
     * Pays out gold and experience, pauses, then branches. An ordinary win returns to the map and
     * saves. A boss win on stage 5 clears the game. On any other stage it shows the stage-clear
     * event, moves to the next stage at position 0 in normal mode with a new board, and saves.
     */
    private fun handleBattleVictory(currMonster: Monster) {
        viewModelScope.launch {
            _isBattleActive.value = false
            addCombatLog(currMonster.name + " を討ち果たしました！")

            _gold.value += currMonster.goldReward
            addCombatLog(currMonster.goldReward.toString() + " ゴールドを奪い取った！")
            val levelUpTxt = gainExp(currMonster.expReward)
            addCombatLog(levelUpTxt)
            
            delay(1500)

            if (!isCurrentEncounterBoss) {
                _screen.value = GameScreen.MAP
                saveGameProgress()
            } else {
                val stg = _currentStage.value
                if (stg == 5) {
                    delay(500)
                    handleGameClear()
                } else {
                    delay(500)
                    triggerEvent(
                        "🎉 第一関門・ボス撃退！",
                        "『" + getStageName(stg) + "』を見事クリアしました！\n" +
                        "大いなる栄光が勇者を包みます。\n" +
                        "Aキーを押して、次なる世界『" + getStageName(stg + 1) + "』へ進みましょう！"
                    )
                    // The stage moves forward only after the message is built, so the text names
                    // the stage just cleared and the next one correctly.
                    _currentStage.value = stg + 1
                    _currentPosition.value = 0
                    _isChallengeMode.value = false // ボス撃破後はリセット
                    generateStageMap(stg + 1, false)
                    saveGameProgress()
                }
            }
        }
    }

    /**
     * The screen switches to game over right away. The stored save is then cleared and a score
     * marked not cleared is recorded, so the title stops offering to resume.
     */
    private fun handleBattleDefeat() {
        _isBattleActive.value = false
        _screen.value = GameScreen.GAME_OVER
        viewModelScope.launch {
            repository.clearGameState()
            repository.insertScore(
                ScoreEntity(
                    playerName = _playerName.value,
                    gold = _gold.value,
                    level = _level.value,
                    isCleared = false
                )
            )
        }
    }

    /**
     * Records a cleared score first and then clears the saved game, so a finished run cannot be
     * resumed.
     */
    private fun handleGameClear() {
        _screen.value = GameScreen.GAME_CLEAR
        viewModelScope.launch {
            repository.insertScore(
                ScoreEntity(
                    playerName = _playerName.value,
                    gold = _gold.value,
                    level = _level.value,
                    isCleared = true
                )
            )
            repository.clearGameState()
        }
    }

    /**
     * Does nothing without a herb. Otherwise it removes one, restores 35 HP up to the maximum and
     * saves.
     */
    fun useMapHerb() {
        if (_items.value.contains("薬草")) {
            val currentItems = _items.value.toMutableList()
            currentItems.remove("薬草")
            _items.value = currentItems
            _hp.value = min(_maxHp.value, _hp.value + 35)
            saveGameProgress()
        }
    }

    /**
     * Same pattern for the mana seed: removes one and restores 15 MP up to the maximum.
     */
    fun useMapManaSeed() {
        if (_items.value.contains("魔力の実")) {
            val currentItems = _items.value.toMutableList()
            currentItems.remove("魔力の実")
            _items.value = currentItems
            _mp.value = min(_maxMp.value, _mp.value + 15)
            saveGameProgress()
        }
    }

    /**
     * Reads the state inside the launched coroutine. The packed string has the plain items first,
     * then "STAGE:n", then one "COMPANION:…" entry per member. Example: ["薬草"] on stage 2 with no
     * party gives "薬草,STAGE:2". Current MP and the challenge flag are not part of this entity.
     */
    private fun saveGameProgress() {
        viewModelScope.launch {
            // Items, the stage and the party members are stored together in one comma-separated field
            val items = mutableListOf<String>()
            items.addAll(_items.value)
            items.add("STAGE:${_currentStage.value}")
            _party.value.forEach { c ->
                items.add("COMPANION:${c.name}:${c.role}:${c.hp}:${c.maxHp}:${c.mp}:${c.maxMp}:${c.attack}:${c.defense}:${c.icon}")
            }
            val state = GameStateEntity(
                playerName = _playerName.value,
                currentPosition = _currentPosition.value,
                hp = _hp.value,
                maxHp = _maxHp.value,
                gold = _gold.value,
                attack = _attack.value,
                defense = _defense.value,
                level = _level.value,
                exp = _exp.value,
                itemsCsv = items.joinToString(",")
            )
            repository.saveGameState(state)
        }
    }

    /**
     * The newest entry goes to the front, and only the 15 most recent are kept.
     */
    private fun addLog(msg: String) {
        val entries = _logs.value.toMutableList()
        entries.add(0, msg)
        _logs.value = entries.take(15)
    }

    /**
     * Appends in order with no cap. startEncounter empties the log at the start of each battle.
     */
    private fun addCombatLog(msg: String) {
        val entries = _combatLog.value.toMutableList()
        entries.add(msg)
        _combatLog.value = entries
    }
}
