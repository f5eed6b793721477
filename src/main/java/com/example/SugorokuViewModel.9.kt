package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.GameRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.min

class SugorokuViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: GameRepository = GameRepository(application)

    private val _screen = MutableStateFlow(GameScreen.MENU)
    private val _playerName = MutableStateFlow("ロト")
    private val _hp = MutableStateFlow(38)
    private val _maxHp = MutableStateFlow(70)
    private val _mp = MutableStateFlow(15)
    private val _maxMp = MutableStateFlow(35)
    private val _gold = MutableStateFlow(120)
    private val _attack = MutableStateFlow(15)
    private val _defense = MutableStateFlow(12)
    private val _level = MutableStateFlow(3)
    private val _exp = MutableStateFlow(45)
    private val _currentPosition = MutableStateFlow(0)
    private val _items = MutableStateFlow<List<String>>(emptyList())
    private val _party = MutableStateFlow<List<Companion>>(emptyList())
    private val _currentStage = MutableStateFlow(1)
    private val _combatLog = MutableStateFlow<List<String>>(emptyList())
    private val _isBattleActive = MutableStateFlow(false)
    private val _logs = MutableStateFlow<List<String>>(listOf("冒険に出発します。"))

    val logs: StateFlow<List<String>> = _logs

    private fun handleBattleDefeat() {
        _isBattleActive.value = false
        // The screen changes at once, while clearing the save and recording the score run later in
        // the coroutine.
        _screen.value = GameScreen.GAME_OVER
        viewModelScope.launch {
            repository.clearGameState()
            repository.insertScore(
                com.example.data.ScoreEntity(
                    playerName = _playerName.value,
                    gold = _gold.value,
                    level = _level.value,
                    isCleared = false
                )
            )
        }
    }

    private fun handleGameClear() {
        _screen.value = GameScreen.GAME_CLEAR
        viewModelScope.launch {
            repository.insertScore(
                com.example.data.ScoreEntity(
                    playerName = _playerName.value,
                    gold = _gold.value,
                    level = _level.value,
                    isCleared = true
                )
            )
            repository.clearGameState()
        }
    }

    fun useMapHerb() {
        if (_items.value.contains("薬草")) {
            // A new list is assigned because StateFlow emits only when the value differs, so
            // changing the current list in place would not notify collectors. remove() drops only
            // the first match, so exactly one herb is used.
            val currentItems = _items.value.toMutableList()
            currentItems.remove("薬草")
            _items.value = currentItems
            // Healing is capped at max HP: 38 + 35 = 73 becomes 70.
            _hp.value = min(_maxHp.value, _hp.value + 35)
            saveGameProgress()
        }
    }

    fun useMapManaSeed() {
        if (_items.value.contains("魔力の実")) {
            val currentItems = _items.value.toMutableList()
            currentItems.remove("魔力の実")
            _items.value = currentItems
            // Capped at max MP: 15 + 15 = 30 stays under 35.
            _mp.value = min(_maxMp.value, _mp.value + 15)
            saveGameProgress()
        }
    }

    /**
     * Items, the stage and companions share one comma-joined string, and companion fields are
     * colon-separated. Any item, name, role or icon containing "," or ":" would split into extra
     * fields when read back.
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
            val itemsStr = items.joinToString(",")
            
            val state = com.example.data.GameStateEntity(
                playerName = _playerName.value,
                currentPosition = _currentPosition.value,
                hp = _hp.value,
                maxHp = _maxHp.value,
                gold = _gold.value,
                attack = _attack.value,
                defense = _defense.value,
                level = _level.value,
                experience = _exp.value,
                itemsList = itemsStr
            )
            repository.saveGameState(state)
        }
    }

    /**
     * Newest entry goes first, and only the 15 most recent are kept.
     */
    private fun addLog(msg: String) {
        val currVec = _logs.value.toMutableList()
        currVec.add(0, msg)
        _logs.value = currVec.take(15)
    }

    /**
     * Entries are appended oldest-first, and the list has no size limit.
     */
    private fun addCombatLog(msg: String) {
        val currVec = _combatLog.value.toMutableList()
        currVec.add(msg)
        _combatLog.value = currVec
    }
}
