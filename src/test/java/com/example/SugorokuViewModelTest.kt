/*
 * Robolectric tests that drive SugorokuViewModel the way the console buttons do, then check its
 * flows, its board queries and the Room rows it writes. Each test starts with a freshly opened
 * database and a new ViewModel. After every input, settle() drains the main looper so delays and
 * database writes finish before any assertion. States that would need many random rolls to reach
 * are written directly into the ViewModel's private flows through state(), followed by a landing
 * via completeEvent. Random outcomes are collected in loops with a cap on tries.
 */
package com.example

import android.os.Looper
import com.example.data.GameDatabase
import com.example.data.GameStateEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SugorokuViewModelTest {
    private lateinit var vm: SugorokuViewModel
    /**
     * A party member used across tests; resumed parties are compared to it as a whole value.
     */
    private val leon = Companion("戦士レオン", "戦士", 60, 60, 10, 10, 14, 8, "🤺")

    @Before
    fun setUp() {
        freshDatabase()
        vm = newViewModel()
    }

    /**
     * settle() lets the startup work finish, because hasSavedGame is read from a new instance
     * right away; a new instance also stands in for reopening the app on the same database.
     */
    private fun newViewModel() = SugorokuViewModel(RuntimeEnvironment.getApplication()).also { settle() }

    private fun dao() = GameDatabase.getDatabase(RuntimeEnvironment.getApplication()).gameDao()

    /**
     * A and B go to the console handlers and every other key goes to navigateMenu. Settling after
     * each key means the next key sees the finished state.
     */
    private fun press(vararg keys: String) = keys.forEach { key ->
        when (key) {
            "A" -> vm.handleConsoleA()
            "B" -> vm.handleConsoleB()
            else -> vm.navigateMenu(key)
        }
        settle()
    }

    /**
     * Puts the player on a cell, then walks the given steps and lands; for example moveFrom(6, 1)
     * lands on cell 7.
     */
    private fun moveFrom(position: Int, steps: Int) {
        vm.state<Int>("_currentPosition").value = position
        vm.completeEvent(steps)
        settle()
    }

    /**
     * Cell 8 of a new board is expected to hold a battle; the monster is returned so rewards can
     * be checked against it.
     */
    private fun newGameInBattle(): Monster {
        press("A")
        moveFrom(7, 1)
        assertEquals(GameScreen.BATTLE, vm.screen.value)
        return vm.monster.value!!
    }

    /**
     * With 1 HP left, the next hit wins regardless of the damage roll.
     */
    private fun woundMonster() {
        vm.state<Monster?>("_monster").value = vm.monster.value!!.copy(hp = 1)
    }

    /**
     * Dirty values are written first so the new game has something to reset: stage 3, 3 HP, 5
     * gold, cell 40 and no items must become cell 0, stage 1, 50 HP, 100 gold and one "薬草". The
     * board has 101 cells, 0 to 100.
     */
    @Test
    fun newGameFromTitleResetsStatsReachesMapAndSaves() {
        vm.state<Int>("_currentStage").value = 3
        vm.state<Int>("_hp").value = 3
        vm.state<Int>("_gold").value = 5
        vm.state<Int>("_currentPosition").value = 40
        vm.state<List<String>>("_items").value = emptyList()
        press("A")
        assertEquals(GameScreen.MAP, vm.screen.value)
        assertEquals(listOf(0, 1, 50, 100), listOf(vm.currentPosition.value, vm.currentStage.value, vm.hp.value, vm.gold.value))
        assertEquals(listOf("薬草"), vm.items.value)
        assertEquals(101, vm.boardCells.size)
        assertTrue(newViewModel().hasSavedGame.value)
    }

    /**
     * A blank name is only replaced by "勇者" when the new game starts.
     */
    @Test
    fun playerNameChangesAndBlankBecomesDefaultOnNewGame() {
        vm.changePlayerName("Aoi")
        assertEquals("Aoi", vm.playerName.value)
        vm.changePlayerName("  ")
        press("A")
        assertEquals("勇者", vm.playerName.value)
    }

    /**
     * Without a save the title has two entries, so DOWN goes 0 to 1 and back to 0, and UP from 0
     * reaches Leaderboard.
     */
    @Test
    fun titleMenuWrapsAndPicksTheEntryUnderTheCursor() {
        press("DOWN")
        assertEquals(1, vm.menuIndex.value)
        press("DOWN")
        assertEquals(0, vm.menuIndex.value)
        press("UP", "A")
        assertEquals(GameScreen.LEADERBOARD, vm.screen.value)
        // B leaves the leaderboard and the following A starts a game, which creates the save that
        // gives the title three entries.
        press("B", "A")
        vm.returnToTitle()
        settle()
        press("UP")
        // With Resume present, UP from 0 wraps to 2; DOWN twice then goes 2, 0, 1, which is
        // Resume.
        assertEquals(2, vm.menuIndex.value)
        press("DOWN", "DOWN", "A")
        assertEquals(GameScreen.MAP, vm.screen.value)
    }

    /**
     * MP is not a column of the saved row, so the expected 30/30 at level 4 must come from the
     * level.
     */
    @Test
    fun resumeRestoresStatsItemsPartyAndStageWithMpFromLevel() {
        press("A")
        vm.changePlayerName("Aoi")
        vm.state<Int>("_level").value = 4
        vm.state<Int>("_currentStage").value = 3
        vm.state<Int>("_currentPosition").value = 33
        vm.state<Int>("_maxHp").value = 80
        vm.state<Int>("_hp").value = 20
        vm.state<List<Companion>>("_party").value = listOf(leon)
        vm.state<List<String>>("_items").value = listOf("薬草", "薬草", "魔力の実")
        // The herb raises HP from 20 to 55 under the new 80 maximum, and it also writes the save
        // that the next instance resumes from.
        vm.useMapHerb()
        settle()
        vm = newViewModel()
        press("DOWN", "A")
        assertEquals(GameScreen.MAP, vm.screen.value)
        assertEquals(listOf("Aoi", 33, 55, 80, 4, 3), listOf(vm.playerName.value, vm.currentPosition.value, vm.hp.value, vm.maxHp.value, vm.level.value, vm.currentStage.value))
        assertEquals(listOf(30, 30), listOf(vm.mp.value, vm.maxMp.value))
        assertEquals(listOf("薬草", "魔力の実"), vm.items.value)
        assertEquals(listOf(leon), vm.party.value)
    }

    /**
     * Resuming with no row leaves the title in place. The items column also carries "STAGE:" and
     * "COMPANION:" entries. The empty entry, the short companion entry and "STAGE:x" are dropped,
     * leaving one item, one companion and stage 2.
     */
    @Test
    fun resumeWithoutSaveStaysAndSkipsMalformedEntries() {
        vm.resumeGame()
        settle()
        assertEquals(GameScreen.TITLE, vm.screen.value)
        val csv = "薬草,,COMPANION:bad:1,STAGE:x,STAGE:2,COMPANION:僧侶ミナ:僧侶:1:45:2:25:8:6:📿"
        runBlocking { dao().saveGameState(GameStateEntity(0, "Aoi", 5, 40, 50, 10, 10, 5, 1, 0, csv)) }
        vm.resumeGame()
        settle()
        assertEquals(listOf("薬草"), vm.items.value)
        assertEquals(listOf("僧侶ミナ"), vm.party.value.map { it.name })
        assertEquals(2, vm.currentStage.value)
    }

    /**
     * With 1 HP and no defense, the monster's reply to the attack is expected to end the run, and
     * the save is deleted.
     */
    @Test
    fun defeatAndClearAddScoresListedBestFirstAndLeaderboardReturnsToTitle() {
        newGameInBattle()
        vm.state<Int>("_hp").value = 1
        vm.state<Int>("_defense").value = 0
        vm.executePlayerAttack()
        settle()
        assertEquals(GameScreen.GAME_OVER, vm.screen.value)
        assertEquals(null, runBlocking { dao().getGameState() })
        press("A")
        assertEquals(GameScreen.TITLE, vm.screen.value)

        // Starting on stage 5, cell 100 holds the final boss. Wounding it makes one attack clear
        // the game.
        press("A")
        vm.state<Int>("_currentStage").value = 5
        moveFrom(99, 1)
        assertEquals("大魔王エビルザード", vm.monster.value?.name)
        woundMonster()
        vm.executePlayerAttack()
        settle()
        assertEquals(GameScreen.GAME_CLEAR, vm.screen.value)
        assertEquals(listOf(true, false), runBlocking { vm.allScores.first() }.map { it.isCleared })
        // DOWN then A reaches the leaderboard, so the title is back to two entries: clearing
        // leaves no save to resume.
        press("A", "DOWN", "A")
        assertEquals(GameScreen.LEADERBOARD, vm.screen.value)
        press("B")
        assertEquals(GameScreen.TITLE, vm.screen.value)
    }

    /**
     * Every roll from cell 0 must end on the cell equal to the face. The loop runs until all six
     * faces appear, up to 100 tries.
     */
    @Test
    fun rollsFacesOneToSixAndMovesStopOnForksAndAtTheBoss() {
        press("A")
        val faces = mutableSetOf<Int>()
        var tries = 0
        while (faces.size < 6 && tries++ < 100) {
            vm.state<Int>("_currentPosition").value = 0
            vm.requestRollDice()
            settle()
            assertTrue(vm.rollResult.value in 1..6)
            assertEquals(vm.rollResult.value, vm.currentPosition.value)
            faces += vm.rollResult.value
        }
        assertEquals(6, faces.size)
        vm.state<Int>("_currentPosition").value = 0
        vm.requestRollDice()
        // A second request 960 ms into a roll must still leave the player on the cell of the shown
        // result, not one roll further.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(960))
        vm.requestRollDice()
        settle()
        assertEquals(vm.rollResult.value, vm.currentPosition.value)
        // Five steps from two cells before a fork stop on the fork, and a roll is ignored while
        // the branch choice is shown; the flag is cleared by hand before the next fork.
        for (fork in vm.forkIds) {
            moveFrom(fork - 2, 5)
            assertEquals(fork, vm.currentPosition.value)
            assertTrue(vm.showBranchChoice.value)
            vm.requestRollDice()
            settle()
            assertEquals(fork, vm.currentPosition.value)
            vm.state<Boolean>("_showBranchChoice").value = false
        }
        // Six steps from 97 stop at 100, the last cell.
        moveFrom(97, 6)
        assertEquals(100, vm.currentPosition.value)
    }

    @Test
    fun miracleDiceMovesTheChosenFaceAndCancelRollsKeepingIt() {
        press("A")
        // The starting 100 gold covers the 60 price.
        vm.buyShopItem("奇跡のダイス", 60)
        press("A")
        assertTrue(vm.showDiceSelection.value)
        // LEFT from 0 wraps to 5, face 6; three RIGHTs then go 5, 0, 1, 2, which is face 3.
        press("LEFT")
        assertEquals(5, vm.menuIndex.value)
        press("RIGHT", "RIGHT", "RIGHT", "A")
        assertEquals(listOf(3, 3), listOf(vm.rollResult.value, vm.currentPosition.value))
        assertFalse("奇跡のダイス" in vm.items.value)

        vm.state<Int>("_gold").value = 60
        vm.buyShopItem("奇跡のダイス", 60)
        vm.state<Int>("_currentPosition").value = 0
        // B in the face selection closes it and rolls a random face, and the dice stays in the
        // items.
        press("A", "A", "B")
        assertFalse(vm.showDiceSelection.value)
        assertEquals(vm.rollResult.value, vm.currentPosition.value)
        assertTrue("奇跡のダイス" in vm.items.value)
    }

    /**
     * From fork 20, A sets challenge mode, which makes cell 28 a battle, and the next cell is 21.
     * B keeps it an event and jumps to 30.
     */
    @Test
    fun branchATakesChallengeRouteAndBTakesNormalRoute() {
        press("A")
        for ((key, challenge, next) in listOf(Triple("A", true, 21), Triple("B", false, 30))) {
            moveFrom(19, 1)
            press(key)
            assertEquals(challenge, vm.isChallengeMode.value)
            assertEquals(if (challenge) CellType.BATTLE else CellType.EVENT, vm.boardCells[28].type)
            press("A")
            moveFrom(20, 1)
            assertEquals(next, vm.currentPosition.value)
            press("A")
        }
    }

    /**
     * Cell 17 refills HP and MP to 50/15. Cell 1 adds 25 to 59 gold, so 100 becomes 125 to 159.
     */
    @Test
    fun restRefillsAndTreasureAddsGold() {
        press("A")
        vm.state<Int>("_hp").value = 10
        vm.state<Int>("_mp").value = 1
        moveFrom(16, 1)
        assertEquals(listOf(50, 15), listOf(vm.hp.value, vm.mp.value))
        moveFrom(0, 1)
        assertTrue(vm.gold.value in 125..159)
    }

    @Test
    fun randomEventsApplyTheirEffects() {
        press("A")
        // hp, mp, maxMp, gold and exp after each event from 30/50 HP, 5/15 MP, 100 gold and 0 exp
        val expected = mapOf(
            "妖精のいずみ" to listOf(50, 15, 15, 100, 0),
            "急な落とし穴" to listOf(15, 5, 15, 100, 0),
            "旅の老賢者" to listOf(30, 5, 15, 100, 30),
            "草むらの財布" to listOf(30, 5, 15, 150, 0),
            "スリのゴブリン" to listOf(30, 5, 15, 70, 0),
            "不思議な神像" to listOf(30, 8, 18, 100, 0)
        )
        val seen = mutableSetOf<String>()
        var tries = 0
        while (seen.size < expected.size && tries++ < 200) {
            listOf("_hp" to 30, "_mp" to 5, "_maxMp" to 15, "_gold" to 100, "_exp" to 0).forEach { (name, v) -> vm.state<Int>(name).value = v }
            moveFrom(13, 1)
            val title = vm.activeEventText.value
            assertEquals(title, expected[title], listOf(vm.hp.value, vm.mp.value, vm.maxMp.value, vm.gold.value, vm.exp.value))
            seen += title
        }
        assertEquals(expected.keys, seen)
    }

    /**
     * Cell 7 announces a forward count of 2 to 5 that A applies, for example 7 to 10. Cell 11
     * announces a backward count of 1 to 3.
     */
    @Test
    fun windCellsMoveThePendingStepsAfterA() {
        press("A")
        moveFrom(6, 1)
        val forward = Regex("(\\d+) マス").find(vm.activeEventSubText.value)!!.groupValues[1].toInt()
        assertTrue(forward in 2..5)
        press("A")
        assertEquals(7 + forward, vm.currentPosition.value)

        moveFrom(10, 1)
        val back = Regex("(\\d+) マス").find(vm.activeEventSubText.value)!!.groupValues[1].toInt()
        assertTrue(back in 1..3)
        press("A")
        assertEquals(11 - back, vm.currentPosition.value)
    }

    /**
     * Cell 15 adds "戦士レオン" only once. A party of three counts as full, so cell 45 adds nobody.
     */
    @Test
    fun companionJoinsOnceWhileThePartyHasRoom() {
        press("A")
        moveFrom(14, 1)
        assertEquals(listOf("戦士レオン"), vm.party.value.map { it.name })
        moveFrom(14, 1)
        assertEquals(1, vm.party.value.size)
        vm.state<List<Companion>>("_party").value = List(3) { leon.copy(name = "仲間$it") }
        moveFrom(44, 1)
        assertFalse(vm.party.value.any { it.name == "魔導士エルザ" })
    }

    /**
     * Cell 63 opens the shop. DOWN twice selects index 2, which costs 80: attack becomes 13 and
     * gold drops from 100 to 20. Index 3 can't be paid from 20, so defense and gold stay.
     */
    @Test
    fun shopBuysWithEnoughGoldRefusesWithoutAndBLeaves() {
        press("A")
        moveFrom(62, 1)
        assertEquals(GameScreen.SHOP, vm.screen.value)
        press("DOWN", "DOWN", "A")
        assertEquals(listOf(13, 20), listOf(vm.attack.value, vm.gold.value))
        press("DOWN", "A")
        assertEquals(listOf(5, 20), listOf(vm.defense.value, vm.gold.value))
        assertFalse(vm.buyShopItem("守りの盾", 80))
        vm.state<Int>("_gold").value = 80
        // With exactly 80 gold the shield is bought, defense goes from 5 to 8, and gold ends at 0.
        assertTrue(vm.buyShopItem("守りの盾", 80))
        assertEquals(listOf(8, 0), listOf(vm.defense.value, vm.gold.value))
        press("B")
        assertEquals(GameScreen.MAP, vm.screen.value)
    }

    /**
     * Player and companion each deal at least 2, so the monster loses at least 4 HP.
     */
    @Test
    fun attackDamagesTheMonsterAndCompanionsJoinIn() {
        press("A")
        vm.state<List<Companion>>("_party").value = listOf(leon)
        moveFrom(7, 1)
        val monster = vm.monster.value!!
        press("A")
        assertTrue(vm.combatLog.value.contains("🗡️ 戦士レオン の重厚な斬撃！"))
        assertTrue(vm.monster.value!!.hp <= monster.hp - 2 - 2)
    }

    /**
     * Heal needs 4 MP and Fire bolt 6, so 3 and 5 each fail with the same message and the turn
     * stays with the player.
     */
    @Test
    fun spellsNeedMpAndHealGivesTheMonsterItsTurn() {
        newGameInBattle()
        vm.state<Int>("_mp").value = 3
        vm.castPlayerHeal()
        vm.state<Int>("_mp").value = 5
        vm.castPlayerFireBolt()
        assertEquals(listOf("呪文用の魔力(MP)が足りない！", "呪文用の魔力(MP)が足りない！"), vm.combatLog.value.takeLast(2))
        assertTrue(vm.isPlayerTurn.value)

        vm.state<Int>("_mp").value = 15
        vm.state<Int>("_hp").value = 10
        // The battle menu is a two-column grid: RIGHT moves to index 1 and DOWN to index 2. Heal
        // costs 15 to 11 MP, and HP from 10 lands in 41 to 43 after the monster's reply.
        press("RIGHT", "A", "A")
        assertEquals(11, vm.mp.value)
        assertTrue(vm.hp.value in 41..43)
        assertTrue(vm.isPlayerTurn.value)
        // Fire bolt takes MP from 11 to 5.
        press("RIGHT", "A", "DOWN", "A")
        assertEquals(5, vm.mp.value)
        assertTrue(vm.monster.value!!.hp <= 1)
    }

    /**
     * DOWN, A, A uses the only herb from the item menu. Without one, the menu returns to state 0.
     */
    @Test
    fun herbHealsInBattleAndWithoutOneTheMenuGoesBack() {
        newGameInBattle()
        vm.state<Int>("_hp").value = 10
        press("DOWN", "A", "A")
        assertEquals(emptyList<String>(), vm.items.value)
        assertTrue(vm.hp.value in 41..43)
        press("DOWN", "A", "A")
        assertEquals(0, vm.battleMenuState.value)
    }

    /**
     * HP 999 keeps the fight going while DOWN, RIGHT, A picks Escape until it works; UP and LEFT
     * put the cursor back on 0. A successful escape from cell 40 on the challenge route goes back
     * to 29.
     */
    @Test
    fun escapeSucceedsSometimesButNeverFromABoss() {
        press("A")
        vm.state<Boolean>("_isChallengeMode").value = true
        moveFrom(39, 1)
        vm.state<Int>("_hp").value = 999
        var tries = 0
        while (vm.screen.value == GameScreen.BATTLE && tries++ < 40) {
            press("DOWN", "RIGHT", "A")
            vm.navigateMenu("UP")
            vm.navigateMenu("LEFT")
        }
        assertEquals(GameScreen.MAP, vm.screen.value)
        assertEquals(29, vm.currentPosition.value)

        // Cell 100 holds a boss, so escape is refused and the turn stays with the player.
        moveFrom(99, 1)
        vm.executePlayerEscape()
        assertEquals("立ちはだかるエリアBOSSからは絶対に逃げられない！", vm.combatLog.value.last())
        assertTrue(vm.isPlayerTurn.value)
    }

    /**
     * Level 2 needs 35 EXP, so 34 plus the reward leaves the excess. Maximum HP grows from 50 to
     * 65 and HP refills to it.
     */
    @Test
    fun victoryGivesGoldExpAndLevelUp() {
        val monster = newGameInBattle()
        vm.state<Int>("_exp").value = 34
        woundMonster()
        press("A")
        assertEquals(GameScreen.MAP, vm.screen.value)
        assertEquals(listOf(100 + monster.goldReward, 2, 34 + monster.expReward - 35, 65, 65), listOf(vm.gold.value, vm.level.value, vm.exp.value, vm.maxHp.value, vm.hp.value))
    }

    /**
     * Beating the stage 1 boss shows an event, moves to stage 2 at cell 0 and renames the board
     * cells.
     */
    @Test
    fun stageBossSendsThePlayerToTheNextStageFromCellZero() {
        press("A")
        moveFrom(99, 1)
        assertEquals("樹海の王キマイラ", vm.monster.value?.name)
        woundMonster()
        press("A")
        assertEquals(GameScreen.EVENT, vm.screen.value)
        assertEquals(listOf(2, 0), listOf(vm.currentStage.value, vm.currentPosition.value))
        assertEquals("烈砂街道 2", vm.boardCells[2].name)
        press("A")
        assertEquals(GameScreen.MAP, vm.screen.value)
    }

    /**
     * Herb from 40 HP and seed from 10 MP both stop at the 50/15 maximum and are used up; a herb
     * press with none left changes nothing.
     */
    @Test
    fun mapItemsHealUpToTheMaximum() {
        press("A")
        vm.buyShopItem("魔力の実", 40)
        vm.state<Int>("_hp").value = 40
        vm.state<Int>("_mp").value = 10
        vm.useMapHerb()
        vm.useMapManaSeed()
        assertEquals(listOf(50, 15), listOf(vm.hp.value, vm.mp.value))
        assertEquals(emptyList<String>(), vm.items.value)
        vm.state<Int>("_hp").value = 40
        vm.useMapHerb()
        assertEquals(40, vm.hp.value)
    }

    /**
     * On the map, each B flips the stats detail.
     */
    @Test
    fun bOnTheMapTogglesTheStatsDetail() {
        press("A", "B")
        assertTrue(vm.showStatsDetail.value)
        press("B")
        assertFalse(vm.showStatsDetail.value)
    }

    /**
     * Landing on cell 3 saves that position, and returning to the title picks up the save.
     */
    @Test
    fun landingOnACellSavesAndTheTitleKnowsIt() {
        press("A")
        moveFrom(2, 1)
        assertEquals(3, runBlocking { dao().getGameState() }?.currentPosition)
        vm.returnToTitle()
        settle()
        assertTrue(vm.hasSavedGame.value)
    }

    /**
     * Next cells follow the route: 20 leads to 21 on the challenge route and to 30 otherwise. Both
     * routes merge at 40, from 29 or from 39. Previous cells reverse this, and cell 0 has none
     * (-1). An unknown stage number gets the name "旅なる世界".
     */
    @Test
    fun boardQueriesFollowTheForksAndMerges() {
        val next = listOf(20 to true, 20 to false, 29 to true, 39 to false, 50 to false, 69 to false, 75 to true, 93 to false, 99 to false)
            .map { (i, c) -> vm.getNextIndex(i, c) }
        assertEquals(listOf(21, 30, 40, 40, 60, 70, 76, 94, 100), next)
        val prev = listOf(21 to false, 30 to false, 40 to true, 40 to false, 70 to true, 94 to false, 0 to false)
            .map { (i, c) -> vm.getPrevIndex(i, c) }
        assertEquals(listOf(20, 20, 29, 39, 59, 93, -1), prev)
        assertEquals(listOf(0 to 0, 4 to 1, 2 to 26, 2 to 0), listOf(0, 5, 100, 101).map { vm.getCellCoords(it) })
        assertEquals(listOf("第一世界 🌲 創生の樹海", "最終世界 🏰 終焉の魔城", "旅なる世界"), listOf(1, 5, 6).map { vm.getStageName(it) })
    }
}
