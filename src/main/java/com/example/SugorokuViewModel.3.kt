package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.GameRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * すごろくプロジェクトのメイン・ゲームエンジン（MVVM）
 */
class SugorokuViewModel(
    application: Application,
    private val repository: GameRepository
) : AndroidViewModel(application) {

    private val _screen = MutableStateFlow(GameScreen.TITLE)

    // プレイヤーパラメータ
    private val _playerName = MutableStateFlow("勇者")

    private val _hp = MutableStateFlow(50)

    private val _maxHp = MutableStateFlow(50)

    private val _mp = MutableStateFlow(15)

    private val _maxMp = MutableStateFlow(15)

    private val _gold = MutableStateFlow(100)

    private val _attack = MutableStateFlow(10)

    private val _defense = MutableStateFlow(5)

    private val _level = MutableStateFlow(1)

    private val _exp = MutableStateFlow(0)

    private fun getCellThemeNameAndDesc(stg: Int, idx: Int, type: CellType): Pair<String, String> {
        // Stages outside 1–5 use the generic prefix.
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
            // Only normal cells carry the stage prefix and index, for example "樹海街道 3" on stage 1.
            CellType.NORMAL -> "$prefix" + "街道 ${idx}"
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
            // Only indices 15, 45 and 70 name a specific companion.
            CellType.COMPANION -> when (idx) {
                15 -> "頼もしい戦士【戦士レオン】があなたを待っている！"
                45 -> "華麗な魔術師【魔導士エルザ】があなたを待っている！"
                70 -> "心優しい神官【僧侶ミナ】があなたを待っている！"
                else -> "未来の仲間があなたとの約束を待っている。"
            }
        }
        return Pair(name, desc)
    }

    private val _currentPosition = MutableStateFlow(0)

    private val _items = MutableStateFlow<List<String>>(emptyList())

    // 加入中の仲間リスト
    private val _party = MutableStateFlow<List<Companion>>(emptyList())

    // 現在のワールドステージ
    private val _currentStage = MutableStateFlow(1)

    // 挑戦モードか
    private val _isChallengeMode = MutableStateFlow(false)

    // 分岐選択
    private val _showBranchChoice = MutableStateFlow(false)

    // メニュー状態
    private val _showStatsDetail = MutableStateFlow(false)
    private val _menuIndex = MutableStateFlow(0)

    // セーブデータの有無
    private val _hasSavedGame = MutableStateFlow(false)

    fun toggleStatsDetail() {
        _showStatsDetail.value = !_showStatsDetail.value
    }

    fun changePlayerName(newName: String) {
        _playerName.value = newName
    }

    fun startNewGame() {
        viewModelScope.launch {
            // A blank name falls back to the default so the save never holds an empty name.
            if (_playerName.value.isBlank()) {
                _playerName.value = "勇者"
            }
            // The old save is cleared before the stats are reset. The new game is then saved at
            // the end, so the stored state matches the fresh start.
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

    fun resumeGame() {
        viewModelScope.launch {
            val state = repository.getGameState()
            // With no saved state, nothing changes and the screen stays where it was.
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
                itemsLoaded.forEach { s ->
                    when {
                        s.startsWith("STAGE:") -> {
                            // If several STAGE: entries appear, the last one that parses wins. An
                            // unparseable one keeps the earlier value.
                            s.substringAfter("STAGE:").toIntOrNull()?.let { loadedStage = it }
                        }
                        s.startsWith("COMPANION:") -> {
                            // A malformed companion entry is dropped, and the rest still load.
                            deserializeCompanion(s)?.let { loadedCompanions.add(it) }
                        }
                        // Empty entries, such as those from ",," or a trailing comma, are skipped.
                        s.isNotBlank() -> {
                            extractedItems.add(s)
                        }
                    }
                }
                _items.value = extractedItems
                _party.value = loadedCompanions
                _currentStage.value = loadedStage
                // The map is rebuilt from the stage number, not from saved data.
                generateStageMap(loadedStage, false)
                // Max MP is not read from the save but rebuilt from the level. Level 1 gives 15,
                // matching the new-game value, and level 4 gives 30. MP is refilled to that
                // maximum.
                _maxMp.value = state.level * 5 + 10
                _mp.value = _maxMp.value
                _screen.value = GameScreen.MAP
                _menuIndex.value = 0
                _hasSavedGame.value = false
                addLog("前回の足跡から旅を再開しました！")
            }
        }
    }

    // "COMPANION:" の後に ":" 区切りで9項目が続く形式を復元する
    private fun deserializeCompanion(str: String): Companion? {
        try {
            if (!str.startsWith("COMPANION:")) return null
            val parts = str.substringAfter("COMPANION:").split(":")
            // Fewer than nine fields gives null, and fields past the ninth are ignored.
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
     * These values mirror the initial field values. A new game starts at position 0 with one herb
     * and no party.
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
        _screen.value = GameScreen.LEADERBOARD
        _menuIndex.value = 0
    }


    fun returnToTitle() {
        _screen.value = GameScreen.TITLE
        _menuIndex.value = 0
        _showStatsDetail.value = false
        _showBranchChoice.value = false
        // The save flag is re-checked so the title screen can show whether resuming is possible.
        checkSavedGame()
    }
}
