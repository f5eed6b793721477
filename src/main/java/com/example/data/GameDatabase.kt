/*
 * Room database holding the scores and game_state tables, built once per process. The volatile
 * INSTANCE is read without a lock and checked again inside synchronized before "sugoroku.db" is
 * built from the application context.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ScoreEntity::class, GameStateEntity::class], version = 1, exportSchema = false)
abstract class GameDatabase : RoomDatabase() {
    abstract fun gameDao(): GameDao

    companion object {
        @Volatile
        private var INSTANCE: GameDatabase? = null

        fun getDatabase(context: Context): GameDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, GameDatabase::class.java, "sugoroku.db")
                    .build().also { INSTANCE = it }
            }
    }
}
