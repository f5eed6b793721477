package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

class SugorokuViewModel(application: Application) : AndroidViewModel(application) {

    // --- 乱数イベント効果 ---
    private fun randomEventGainExp(): String {
        val gain = 30
        return gainExp(gain)
    }

    private fun randomEventGainGold() {
        _gold.value += 50
    }

    private fun randomEventLoseGold() {
        val loss = 30
        // Gold is clamped so it never goes below zero.
        _gold.value = Math.max(0, _gold.value - loss)
    }

    private fun randomEventBoostMp() {
        _maxMp.value += 3
        _mp.value += 3
    }

    private fun triggerEvent(title: String, description: String) {
        _activeEventText.value = title
        _activeEventSubText.value = description
        _screen.value = GameScreen.EVENT
    }

    fun completeEvent() {
        // The steps are cleared before the movement is launched, so a repeated call finds zero and
        // only returns to the map.
        val steps = pendingMovementSteps
        pendingMovementSteps = 0
        if (steps != 0) {
            viewModelScope.launch {
                completeEventMovement(steps)
            }
        } else {
            _screen.value = GameScreen.MAP
            saveGameProgress()
        }
    }

    private fun gainExp(amount: Int): String {
        _exp.value += amount
        var log = "経験値を $amount 獲得しました。"
        var req = getExpRequirement(_level.value)
        // A loop rather than an if, so one large gain can raise several levels. The requirement is
        // recomputed at each new level.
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
        // For example, level 1 needs 35, level 2 needs 80 and level 3 needs 155.
        return 20 + (lvl * lvl * 15)
    }

    // --- ショップ操作 ---
    fun buyShopItem(itemName: String, price: Int): Boolean {
        // Gold equal to the price is enough. On failure nothing changes and false is returned.
        if (_gold.value >= price) {
            _gold.value -= price
            val updated = _items.value.toMutableList()
            updated.add(itemName)
            _items.value = updated
            
            // 装備ならステータス加算
            if (itemName == "力の指輪") {
                // Each purchase adds the bonus, including a repeat purchase of the same item.
                _attack.value += 3
            } else if (itemName == "守りの盾") {
                _defense.value += 3
            }
            
            saveGameProgress()
            return true
        }
        return false
    }

    fun leaveShop() {
        _screen.value = GameScreen.MAP
        saveGameProgress()
    }

    // --- バトルシステム操作 ---
    private fun startEncounter(cellIndex: Int, isBoss: Boolean = false) {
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
                // An even cell index picks the first monster of the stage, and an odd one picks
                // the second.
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
        _screen.value = GameScreen.BATTLE
        // The log is cleared first, so this line always opens the battle log.
        addCombatLog("${m.name} が立ちはだかった！")
    }

    fun executePlayerAttack() {
        if (!_isPlayerTurn.value || !_isBattleActive.value) return
        viewModelScope.launch {
            val target = _monster.value ?: return@launch
            _isPlayerTurn.value = false

            // The chance is one in ten, since nextInt(1, 11) yields 1 to 10.
            val isCrit = Random.nextInt(1, 11) == 10
            var damage = _attack.value - target.def
            // A critical hit ignores defense. With attack 10 against def 3, a normal hit is 7 and
            // a critical hit is 15, before the ±1 spread.
            if (isCrit) damage = (_attack.value * 1.5).toInt()
            // The spread of -1..+1 is applied first, and the result is then floored at 2, so every
            // hit does at least 2.
            damage = Math.max(2, damage + Random.nextInt(-1, 2))

            val newHp = Math.max(0, target.hp - damage)
            // currMonster carries the reduced HP into the companion loop, so each companion's hit
            // adds to the last.
            var currMonster = target.copy(hp = newHp)
            _monster.value = currMonster

            if (isCrit) addCombatLog("★会心の一撃！ ${_playerName.value} の強烈な一撃が炸裂！")
            else addCombatLog("${_playerName.value} の攻撃！")
            addCombatLog("${currMonster.name} に $damage ダメージ！")
            delay(600)

            if (currMonster.hp <= 0) {
                handleBattleVictory(currMonster)
                // The battle ends here, so on a kill neither the companions nor the monster act.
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

                if (comp.role == "魔術") {
                    addCombatLog("✨ エルザの呪文攻撃！【炎熱弾】！")
                } else if (comp.role == "僧侶") {
                    addCombatLog("🌸 ミナの神聖祈り！【神聖光ブロー】！")
                    // 僧侶の効果：味方全員回復
                    _hp.value = Math.min(_maxHp.value, _hp.value + 5)
                    // The party members are changed in place. The player is healed too, and
                    // everyone is capped at their own max.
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
                    // A companion's kill also ends the turn before executeMonsterTurn runs.
                    return@launch
                }
            }

            // 敵のターンへ
            executeMonsterTurn()
        }
    }

}
