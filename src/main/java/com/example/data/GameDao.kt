/*
 * Room queries for the leaderboard and the single saved game. Scores stream best first: cleared
 * runs, then higher level, then more gold. The game_state row with id 0 is read, replaced on
 * conflict, or deleted.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GameDao {
    @Query("SELECT * FROM scores ORDER BY isCleared DESC, level DESC, gold DESC")
    fun getAllScores(): Flow<List<ScoreEntity>>

    @Insert
    suspend fun insertScore(score: ScoreEntity)

    @Query("SELECT * FROM game_state WHERE id = 0")
    suspend fun getGameState(): GameStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveGameState(state: GameStateEntity)

    @Query("DELETE FROM game_state")
    suspend fun clearGameState()
}
