package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.random.Random

class SugorokuViewModel(application: Application) : AndroidViewModel(application) {
    private var isCurrentEncounterBoss = false
    private val _screen: MutableStateFlow<GameScreen>
    private val _playerName: MutableStateFlow<String>
    private val _hp: MutableStateFlow<Int>
    private val _gold: MutableStateFlow<Int>
    private val _defense: MutableStateFlow<Int>
    private val _currentPosition: MutableStateFlow<Int>
    private val _party: MutableStateFlow<List<Companion>>
    private val _currentStage: MutableStateFlow<Int>
    private val _isChallengeMode: MutableStateFlow<Boolean>
    private val _monster: MutableStateFlow<Monster?>
    private val _isPlayerTurn: MutableStateFlow<Boolean>
    private val _isBattleActive: MutableStateFlow<Boolean>

    private suspend fun executeMonsterTurn() {
        val currMonster = _monster.value ?: return
        if (currMonster.hp <= 0) return

        val aliveCompanions = _party.value.filter { it.hp > 0 }
        // Index 0 means the player and 1..n map to alive companions, so each alive target is
        // equally likely.
        val targetIdx = Random.nextInt(0, 1 + aliveCompanions.size)
        var targetedName = _playerName.value
        var isPlayerTargeted = (targetIdx == 0)
        var targetCompanion = if (!isPlayerTargeted) aliveCompanions[targetIdx - 1] else null

        if (targetCompanion != null) {
            targetedName = targetCompanion.name
        }

        // The warrior may step in and take the hit for another target
        val leon = _party.value.find { it.name == "戦士レオン" && it.hp > 0 }
        var isIntercepted = false
        if (leon != null && targetedName != "戦士レオン") {
            // nextInt(1, 100) yields 1..99, so the interception fires on 45 of 99 values.
            if (Random.nextInt(1, 100) <= 45) {
                isIntercepted = true
                targetedName = "戦士レオン"
                isPlayerTargeted = false
                targetCompanion = leon
            }
        }

        val dTarget = if (isPlayerTargeted) _defense.value else (targetCompanion?.defense ?: 5)
        // The random term is -1, 0 or 1. With attack 12 and defense 8 this deals 3 to 5 damage,
        // and it never drops below 2.
        val monsterDamage = max(2, currMonster.attack - dTarget + Random.nextInt(-1, 2))

        addCombatLog(currMonster.name + " の苛烈な強打！")
        if (isIntercepted) {
            addCombatLog("🛡️ 戦士レオンが身を呈して盾となり、攻撃をインターセプト！")
        }

        if (isPlayerTargeted) {
            val newHp = max(0, _hp.value - monsterDamage)
            _hp.value = newHp
            addCombatLog(_playerName.value + " は " + monsterDamage + " のダメージを受けた！")

            delay(1000)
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
            if (newHp > 0) {
                // The companion's hp was changed in place, so a new list instance is assigned to
                // the party state.
                _party.value = _party.value.toList()
                _isPlayerTurn.value = true
            } else {
                addCombatLog("💀 " + comp.name + " は力尽き、倒れてしまった……")
                addCombatLog("💨 " + comp.name + " は戦闘不能となり、パーティーを離脱した！")
                delay(1200)
                // Removal matches by name, so every companion sharing that name leaves at once.
                _party.value = _party.value.filter { it.name != comp.name }
                _isPlayerTurn.value = true
            }
        }
    }

    private fun handleBattleVictory(currMonster: Monster) {
        viewModelScope.launch {
            // The battle is closed before the rewards and delays, so the battle is already
            // inactive while they play out.
            _isBattleActive.value = false
            addCombatLog(currMonster.name + " を討ち果たしました！")

            _gold.value += currMonster.goldReward
            addCombatLog(currMonster.goldReward.toString() + " ゴールドを奪い取った！")
            val levelUpTxt = gainExp(currMonster.expReward)
            addCombatLog(levelUpTxt)
            
            delay(1500)

            // Ordinary encounters return to the map and save. Boss wins either end the game at
            // stage 5 or advance the stage.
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
                    // The stage, position, mode and map are all updated before saving, so the save
                    // holds the new stage from its start.
                    _currentStage.value = stg + 1
                    _currentPosition.value = 0
                    _isChallengeMode.value = false // ボス撃破後はリセット
                    generateStageMap(stg + 1, false)
                    saveGameProgress()
                }
            }
        }
    }
}
