package com.example

/**
 * An entry of the all-time leaderboard history; nothing fills that history yet.
 */
class AllTimeRecord
