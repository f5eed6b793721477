/*
 * Records one finished run for the leaderboard; the id is generated, so each insert adds a new
 * row.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scores")
data class ScoreEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val playerName: String,
    val gold: Int,
    val level: Int,
    val isCleared: Boolean
)
