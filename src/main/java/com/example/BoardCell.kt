/*
 * Holds one board square's index, grid column and row, type and description.
 */
package com.example

data class BoardCell(
    val index: Int,
    val name: String,
    val type: CellType,
    val col: Int,
    val row: Int,
    val description: String
)
