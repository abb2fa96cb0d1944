/*
 * Holds four digits, all zero by default, and a trigger value starting at zero.
 */
package com.evrerix.raffle

data class DrawState(
    val digits: List<Int> = listOf(0, 0, 0, 0),
    val trigger: Long = 0L
)
