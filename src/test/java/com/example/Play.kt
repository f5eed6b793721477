package com.example

import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test: runs MainActivity, presses the buttons named in -Dpress (UP, DOWN, LEFT, RIGHT, A, B,
 * HERB, SEED, NAME=text, RESTART) in order and prints the shown text after each. See the README.
 */
@RunWith(RobolectricTestRunner::class)
class Play {
    @Test
    fun play() {
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun show(label: String) {
            settle()
            println("==== $label\n" + controller.get().findViewById<TextView>(R.id.screenText)?.text)
        }
        show("start")
        System.getProperty("press", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { press ->
            val activity = controller.get()
            when {
                press == "RESTART" -> {
                    controller.pause().stop().destroy()
                    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                }
                press.startsWith("NAME=") -> activity.findViewById<EditText>(R.id.nameField)?.setText(press.substringAfter("="))
                else -> activity.findViewById<TextView>(activity.resources.getIdentifier(press.lowercase(), "id", activity.packageName))?.performClick()
            }
            show(press)
        }
    }
}
