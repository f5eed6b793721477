package com.example

import android.widget.Button
import android.widget.TextView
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
        activity.findViewById<Button>(R.id.a)!!.performClick()
        settle()
        assertTrue(text.text.startsWith("[MAP]"))
        assertTrue(text.text.contains("cell 0: スタート"))
    }
}
