/*
 * Robolectric check of the activity against a fresh database. The text starts on the title screen,
 * a herb press there changes nothing, and no save exists yet. A then starts a new game that shows
 * the map at cell 0.
 */
package com.example

import android.widget.Button
import android.widget.TextView
import com.example.data.GameDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheTitleAndAShowsTheMapOfANewGame() {
        freshDatabase()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val text = activity.findViewById<TextView>(R.id.screenText)!!
        assertTrue(text.text.startsWith("[TITLE]"))
        // Herb only acts on the MAP screen, so the starting "薬草" must still be listed afterwards.
        activity.findViewById<Button>(R.id.herb)!!.performClick()
        settle()
        assertTrue(text.text.contains("items: 薬草"))
        assertNull(runBlocking { GameDatabase.getDatabase(activity).gameDao().getGameState() })
        activity.findViewById<Button>(R.id.a)!!.performClick()
        settle()
        assertTrue(text.text.startsWith("[MAP]"))
        assertTrue(text.text.contains("cell 0: スタート"))
    }
}
