/*
 * Holds a monster's read-only combat stats, rewards and image key.
 */
package com.example

data class Monster(
    val name: String,
    val hp: Int,
    val maxHp: Int,
    val attack: Int,
    val def: Int,
    val expReward: Int,
    val goldReward: Int,
    val imageKey: String
)
