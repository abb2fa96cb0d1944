/*
 * Immutable holder for a list of raffle draws, empty by default.
 */
package com.evrerix.raffle

data class DrawHistory(
    val draws: List<RaffleNumber> = emptyList()
)
