package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class SugorokuViewModel(application: Application) : AndroidViewModel(application) {

    // --- GAME STATES ---
    private val _screen = MutableStateFlow(GameScreen.TITLE)
    private val _playerName = MutableStateFlow("勇者")
    private val _hp = MutableStateFlow(100)
    private val _maxHp = MutableStateFlow(100)
    private val _mp = MutableStateFlow(20)
    private val _currentPosition = MutableStateFlow(0)
    private val _items = MutableStateFlow(listOf("薬草"))
    private val _party = MutableStateFlow(
        listOf(
            Companion(
                name = "???",
                emoji = "👤",
                isFound = false,
                level = 1,
                hp = 80,
                maxHp = 80,
                mp = 10,
                description = "各マスに隠された仲間を見つけて、回復・攻撃で助けてくれる。"
            ),
            Companion(
                name = "???",
                emoji = "👤",
                isFound = false,
                level = 1,
                hp = 80,
                maxHp = 80,
                mp = 10,
                description = "各マスに隠された仲間を見つけて、回復・攻撃で助けてくれる。"
            ),
            Companion(
                name = "???",
                emoji = "👤",
                isFound = false,
                level = 1,
                hp = 80,
                maxHp = 80,
                mp = 10,
                description = "各マスに隠された仲間を見つけて、回復・攻撃で助けてくれる。"
            )
        )
    )
    
    // Battle specific
    private val _menuIndex = MutableStateFlow(0)
    private val _battleMenuState = MutableStateFlow(0)
    private val _monster = MutableStateFlow<Monster?>(null)
    private val _isPlayerTurn = MutableStateFlow(true)
    private val _isBattleActive = MutableStateFlow(false)

    private var isCurrentEncounterBoss = false

    fun castPlayerHeal() {
        if (!_isPlayerTurn.value || !_isBattleActive.value) return
        // Too little MP costs no turn; the menu just returns to the top level.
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
            // Capped at max HP: at 80 of 100, healing 35 gives 100, not 115.
            _hp.value = min(_maxHp.value, _hp.value + healAmount)
            
            // Heal living companions too
            _party.value.forEach { c ->
                if (c.hp > 0) {
                    // Only living companions are healed; one at 0 HP stays down.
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

    fun castPlayerFireBolt() {
        if (!_isPlayerTurn.value || !_isBattleActive.value) return
        if (_mp.value < 6) {
            addCombatLog("呪文用の魔力(MP)が足りない！")
            _battleMenuState.value = 0
            _menuIndex.value = 0
            return
        }
        
        viewModelScope.launch {
            // With no monster, nothing is spent and the player keeps the turn.
            val currMonster = _monster.value ?: return@launch
            // Cleared before the first delay, so repeated taps stop at the guard while this turn
            // resolves.
            _isPlayerTurn.value = false
            _mp.value -= 6
            
            val baseDamage = 25
            // Random.nextInt(-1, 3) yields -1 to 2, so damage is always 24 to 27.
            val damage = baseDamage + Random.nextInt(-1, 3)
            // Clamped so monster HP never goes below zero; the victory check below relies on
            // newMhp.
            val newMhp = max(0, currMonster.hp - damage)
            _monster.value = currMonster.copy(hp = newMhp)
            
            addCombatLog("${_playerName.value} は火炎呪文【メラ】を放った！")
            addCombatLog("${currMonster.name} に激しい爆炎！ $damage ダメージ！")
            
            _battleMenuState.value = 0
            _menuIndex.value = 0
            
            delay(800)
            
            if (newMhp <= 0) {
                handleBattleVictory(currMonster)
            } else {
                executeMonsterTurn()
            }
        }
    }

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
            // remove drops only the first match, so one herb is used per turn.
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

    fun executePlayerEscape() {
        if (!_isPlayerTurn.value || !_isBattleActive.value) return
        // A boss refusal costs no turn, so the player can still pick another action.
        if (isCurrentEncounterBoss) {
            addCombatLog("立ちはだかるエリアBOSSからは絶対に逃げられない！")
            return
        }

        viewModelScope.launch {
            _isPlayerTurn.value = false
            addCombatLog("${_playerName.value} は全速力で逃走を試みた！")
            delay(700)

            // nextInt(1, 3) returns 1 or 2, so this succeeds one time in two.
            val escaped = Random.nextInt(1, 3) == 1 // 50%
            if (escaped) {
                addCombatLog("敵のひるみをついて、首尾よく逃げ出すことに成功した！")
                delay(800)
                _isBattleActive.value = false
                // Steps the player back one square, never below 0.
                _currentPosition.value = max(0, _currentPosition.value - 1)
                _screen.value = GameScreen.MAP
                // Saved only after position and screen are updated, so the saved square is the one
                // before the fight.
                saveGameProgress()
            } else {
                addCombatLog("しかし！敵に先回りされ退路を封じられてしまった！")
                delay(800)
                executeMonsterTurn()
            }
        }
    }

}
