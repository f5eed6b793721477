/*
 * Holds a party member's stats; hp, mp, attack and defense change in place.
 */
package com.example

data class Companion(
    val name: String,
    val role: String,
    var hp: Int,
    var maxHp: Int,
    var mp: Int,
    var maxMp: Int,
    var attack: Int,
    var defense: Int,
    val icon: String
)
