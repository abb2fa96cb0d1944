package com.evrerix.raffle

import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * Picks raffle numbers uniformly from an inclusive range with a cryptographically strong source.
 */
class SecureNumberSelector {
    private val random = SecureRandom().asKotlinRandom()

    /**
     * Returns a number between the two bounds (in either order), inclusive, that is not in
     * [excluded], or null when every number of the range is excluded.
     */
    fun pickNumber(start: Int, end: Int, excluded: Set<Int>): Int? {
        val min = minOf(start, end)
        val max = maxOf(start, end)
        val taken = excluded.filter { it in min..max }.sorted()
        val available = max.toLong() - min + 1 - taken.size
        if (available <= 0) return null
        // The n-th free number: step over each excluded one at or below the candidate, in order.
        var candidate = min + random.nextLong(available)
        for (number in taken) {
            if (number <= candidate) candidate++ else break
        }
        return candidate.toInt()
    }
}
