/*
 * Renders the whole game as one block of text and connects the console buttons and the name field
 * to SugorokuViewModel. onCreate binds each button to a ViewModel call, then starts one collector
 * per exposed flow. Each emission calls render(), which reads the ViewModel's current values and
 * rebuilds all of the text, so the order in which flows change does not matter. The leaderboard
 * rows are the only state the activity keeps itself.
 */
package com.example

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.example.data.ScoreEntity
import kotlinx.coroutines.launch

/**
 * Shows the game as plain text and forwards the console buttons to SugorokuViewModel.
 */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and the
     * game keeps running.
     */
    private val vm: SugorokuViewModel by viewModels()
    /**
     * Holds the latest leaderboard rows because render() reads synchronously; the list is empty
     * until allScores first emits.
     */
    private var scores: List<ScoreEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The safe call skips ids the layout lacks. Herb and seed presses do nothing off the MAP
        // screen, so on the title they leave the items alone.
        mapOf(
            R.id.up to { vm.navigateMenu("UP") },
            R.id.down to { vm.navigateMenu("DOWN") },
            R.id.left to { vm.navigateMenu("LEFT") },
            R.id.right to { vm.navigateMenu("RIGHT") },
            R.id.a to { vm.handleConsoleA() },
            R.id.b to { vm.handleConsoleB() },
            R.id.herb to { if (vm.screen.value == GameScreen.MAP) vm.useMapHerb() },
            R.id.seed to { if (vm.screen.value == GameScreen.MAP) vm.useMapManaSeed() }
        ).forEach { (id, action) -> findViewById<Button>(id)?.setOnClickListener { action() } }
        // Forwards the whole text on each edit, blank text included.
        findViewById<EditText>(R.id.nameField)?.doAfterTextChanged { vm.changePlayerName(it.toString()) }

        val flows = listOf(
            vm.screen, vm.playerName, vm.hp, vm.maxHp, vm.mp, vm.maxMp, vm.gold, vm.attack, vm.defense,
            vm.level, vm.exp, vm.currentPosition, vm.items, vm.party, vm.currentStage, vm.boardCellsFlow,
            vm.showBranchChoice, vm.showStatsDetail, vm.menuIndex, vm.battleMenuState, vm.rollResult,
            vm.showDiceSelection, vm.activeEventText, vm.activeEventSubText, vm.combatLog, vm.monster,
            vm.hasSavedGame, vm.logs, vm.isChallengeMode, vm.isRolling
        )
        // Starts one coroutine per flow, all cancelled with the activity's lifecycle; repeated
        // renders are harmless because each rebuilds everything.
        flows.forEach { flow -> lifecycleScope.launch { flow.collect { render() } } }
        // Stores the rows before rendering so the LEADERBOARD screen shows the newest ordering.
        lifecycleScope.launch { vm.allScores.collect { scores = it; render() } }
    }

    /**
     * Marks the cursor row with an arrow and pads the other rows by two spaces. For example,
     * cursor 1 over [New game, Leaderboard] marks Leaderboard. A cursor out of range marks no row.
     */
    private fun menu(entries: List<String>, cursor: Int) =
        entries.mapIndexed { i, e -> (if (i == cursor) "▶ " else "  ") + e }.joinToString("\n")

    private fun render() {
        // getOrNull keeps an out-of-range position from throwing; the cell line then prints null.
        val cell = vm.boardCells.getOrNull(vm.currentPosition.value)
        val text = buildString {
            appendLine("[${vm.screen.value}]")
            appendLine("${vm.playerName.value}  Lv${vm.level.value}  HP ${vm.hp.value}/${vm.maxHp.value}  MP ${vm.mp.value}/${vm.maxMp.value}")
            appendLine("ATK ${vm.attack.value}  DEF ${vm.defense.value}  G ${vm.gold.value}  EXP ${vm.exp.value}")
            appendLine("${vm.getStageName(vm.currentStage.value)}  cell ${vm.currentPosition.value}: ${cell?.name} - ${cell?.description}")
            appendLine("items: ${vm.items.value.joinToString()}")
            appendLine("party: ${vm.party.value.joinToString { "${it.icon}${it.name} HP ${it.hp}/${it.maxHp}" }}")
            appendLine()
            when (vm.screen.value) {
                // Resume is listed only when a save exists, so menuIndex 1 means Leaderboard
                // without a save and Resume with one.
                GameScreen.TITLE -> appendLine(
                    menu(if (vm.hasSavedGame.value) listOf("New game", "Resume", "Leaderboard") else listOf("New game", "Leaderboard"), vm.menuIndex.value)
                )
                GameScreen.MAP -> {
                    appendLine(if (vm.isRolling.value) "rolling… ${vm.rollResult.value}" else "last roll: ${vm.rollResult.value}")
                    if (vm.showBranchChoice.value) appendLine("Branch! A: challenge route  B: normal route")
                    // menuIndex is zero-based and faces start at 1, so index 5 brackets face 6.
                    if (vm.showDiceSelection.value) appendLine("Miracle dice: " + (1..6).joinToString(" ") { if (it == vm.menuIndex.value + 1) "[$it]" else "$it" } + "  (B: roll)")
                    if (vm.showStatsDetail.value) {
                        appendLine("route: ${if (vm.isChallengeMode.value) "challenge" else "normal"}")
                        vm.party.value.forEach { appendLine("${it.name} (${it.role}) MP ${it.mp}/${it.maxMp} ATK ${it.attack} DEF ${it.defense}") }
                    }
                    appendLine("log:")
                    vm.logs.value.forEach { appendLine("  $it") }
                }
                GameScreen.EVENT -> appendLine("${vm.activeEventText.value}\n${vm.activeEventSubText.value}")
                GameScreen.BATTLE -> {
                    vm.monster.value?.let { appendLine("${it.name}  HP ${it.hp}/${it.maxHp}") }
                    // State 0 is the main menu and state 1 the spell list; any other state lists
                    // the herb with its count, so two "薬草" in items show x2.
                    val entries = when (vm.battleMenuState.value) {
                        0 -> listOf("Attack", "Magic", "Item", "Escape")
                        1 -> listOf("Heal (4 MP)", "Fire bolt (6 MP)")
                        else -> listOf("薬草 x${vm.items.value.count { it == "薬草" }}")
                    }
                    appendLine(menu(entries, vm.menuIndex.value))
                    vm.combatLog.value.forEach { appendLine("  $it") }
                }
                GameScreen.SHOP -> appendLine(menu(vm.shopItems.map { "${it.first} ${it.second}G" }, vm.menuIndex.value) + "\n(B: leave)")
                GameScreen.GAME_OVER -> appendLine("GAME OVER: ${vm.playerName.value} has fallen.")
                GameScreen.GAME_CLEAR -> appendLine("GAME CLEAR: the final boss is defeated!")
                GameScreen.LEADERBOARD -> scores.forEach {
                    appendLine("${it.playerName}  Lv${it.level}  ${it.gold}G  ${if (it.isCleared) "CLEAR" else "defeated"}")
                }
            }
        }
        findViewById<TextView>(R.id.screenText)?.text = text
    }
}
