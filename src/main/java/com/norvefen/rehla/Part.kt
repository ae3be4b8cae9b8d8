/*
 * Plain immutable record holding a part's id, name, intervals and last values.
 */
package com.norvefen.rehla

data class Part(
    val id: String,
    val name: String,
    val everyKm: Int,
    val everyDays: Int,
    val lastKm: Double,
    val lastAtMs: Long,
)
