package com.evrerix.raffle

/**
 * Represents a single reel of the slot machine.
 * 
 * @param index The reel position.
 * @param targetDigit The final digit to display.
 * @param spinTrigger Spin trigger value.
 */
data class NumberReel(
    val index: Int,
    val targetDigit: Int,
    val spinTrigger: Long = 0L
)
