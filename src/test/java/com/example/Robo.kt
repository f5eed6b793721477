package com.example

import android.os.Looper
import com.example.data.GameDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper's tasks, the game's delays included, until Room's threads have had 200 ms with nothing new to post. */
fun settle() {
    val looper = shadowOf(Looper.getMainLooper())
    var quiet = 0
    var rounds = 0
    while (quiet < 20 && rounds++ < 2000) {
        looper.runToEndOfTasks()
        Thread.sleep(10)
        quiet = if (looper.isIdle && looper.nextScheduledTaskTime == Duration.ZERO) quiet + 1 else 0
    }
}

/** Forgets the Room singleton that Robolectric's reused sandbox keeps, then opens the new one. */
fun freshDatabase() {
    val field = GameDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as GameDatabase?)?.close()
    field.set(null, null)
    GameDatabase.getDatabase(RuntimeEnvironment.getApplication()).openHelper.writableDatabase
}

/** A private state flow of the ViewModel, for states that only long chance reaches. */
@Suppress("UNCHECKED_CAST")
fun <T> SugorokuViewModel.state(name: String): MutableStateFlow<T> =
    SugorokuViewModel::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as MutableStateFlow<T>
