/*
 * Passes each call straight to GameDao. It asks the DAO for the score flow once, at construction,
 * and every reader shares that flow.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class GameRepository(private val dao: GameDao) {
    val allScores: Flow<List<ScoreEntity>> = dao.getAllScores()

    suspend fun getGameState(): GameStateEntity? = dao.getGameState()

    suspend fun saveGameState(state: GameStateEntity) = dao.saveGameState(state)

    suspend fun clearGameState() = dao.clearGameState()

    suspend fun insertScore(score: ScoreEntity) = dao.insertScore(score)
}
