package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.GameDatabase
import com.example.data.GameRepository
import com.example.data.ScoreEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel to get the Application context, which opens the database without
 * holding an Activity.
 */
class SugorokuViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = GameRepository(GameDatabase.getDatabase(application).gameDao())
    val allScores: Flow<List<ScoreEntity>> = repository.allScores

    // Core Game States
    private val _screen = MutableStateFlow(GameScreen.TITLE)
    val screen = _screen.asStateFlow()

    private val _playerName = MutableStateFlow("勇者")
    val playerName = _playerName.asStateFlow()

    /**
     * A new game starts at full health: _hp begins equal to _maxHp (50).
     */
    private val _hp = MutableStateFlow(50)
    val hp = _hp.asStateFlow()

    private val _maxHp = MutableStateFlow(50)
    val maxHp = _maxHp.asStateFlow()

    /**
     * Likewise _mp begins equal to _maxMp (15).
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

    private val _currentPosition = MutableStateFlow(0)
    val currentPosition = _currentPosition.asStateFlow()

    private val _items = MutableStateFlow<List<String>>(listOf("薬草"))
    val items = _items.asStateFlow()

    private val _party = MutableStateFlow<List<Companion>>(emptyList())
    val party: StateFlow<List<Companion>> = _party.asStateFlow()

    private val _currentStage = MutableStateFlow(1)
    val currentStage = _currentStage.asStateFlow()

    private val _boardCellsState = MutableStateFlow<List<BoardCell>>(emptyList())
    val boardCellsFlow: StateFlow<List<BoardCell>> = _boardCellsState.asStateFlow()

    /**
     * A snapshot of the current board, not observable; collect boardCellsFlow to react to changes.
     */
    val boardCells: List<BoardCell>
        get() = _boardCellsState.value

    private val _isChallengeMode = MutableStateFlow(false)
    val isChallengeMode = _isChallengeMode.asStateFlow()

    private val _showBranchChoice = MutableStateFlow(false)
    val showBranchChoice = _showBranchChoice.asStateFlow()

    private val _showStatsDetail = MutableStateFlow(false)
    val showStatsDetail = _showStatsDetail.asStateFlow()

    private val _menuIndex = MutableStateFlow(0)
    val menuIndex = _menuIndex.asStateFlow()

    private val _battleMenuState = MutableStateFlow(0)
    val battleMenuState = _battleMenuState.asStateFlow()

    private val _isRolling = MutableStateFlow(false)
    val isRolling = _isRolling.asStateFlow()

    private val _rollResult = MutableStateFlow(0)
    val rollResult = _rollResult.asStateFlow()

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
     * Plain fields rather than flows, so the UI never observes these.
     */
    private var pendingMovementSteps = 0
    private var isCurrentEncounterBoss = false

    /**
     * Kotlin runs property initializers and init blocks in textual order, so _logs, declared
     * below, is still unassigned while this block runs.
     */
    init {
        generateStageMap(1, false)
        checkSavedGame()
    }

    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs = _logs.asStateFlow()

    private fun checkSavedGame() {
        // The lookup runs asynchronously, so hasSavedGame reads false until it completes, even
        // when a save exists.
        viewModelScope.launch {
            val saved = repository.getGameState()
            // Only records whether a save exists; the loaded state is not kept here.
            _hasSavedGame.value = saved != null
        }
    }

}
