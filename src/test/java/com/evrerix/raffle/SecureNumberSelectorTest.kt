/*
 * Checks SecureNumberSelector's choice of free numbers, its null when none are left and its
 * handling of the full Int span.
 */
package com.evrerix.raffle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SecureNumberSelectorTest {
    private val selector = SecureNumberSelector()

    @Test
    fun picksOnlyFreeNumbersWithinTheBoundsInEitherOrder() {
        // Bounds 9 and 3 give 3 to 9; without 4, 5, 7, 8 only 3, 6 and 9 remain, and 100 lies
        // outside; 300 picks make missing one very unlikely.
        val seen = List(300) { selector.pickNumber(9, 3, setOf(4, 5, 7, 8, 100)) }.toSet()
        assertEquals(setOf(3, 6, 9), seen)
    }

    @Test
    fun givesNullOnceEveryNumberIsTaken() {
        assertNull(selector.pickNumber(1, 3, setOf(1, 2, 3)))
        assertEquals(5, selector.pickNumber(5, 5, emptySet()))
    }

    @Test
    fun handlesTheWholeIntRange() {
        assertNotNull(selector.pickNumber(Int.MIN_VALUE, Int.MAX_VALUE, setOf(0)))
        // Range MAX-1 to MAX with MAX-1 excluded leaves only MAX.
        assertEquals(Int.MAX_VALUE, selector.pickNumber(Int.MAX_VALUE, Int.MAX_VALUE - 1, setOf(Int.MAX_VALUE - 1)))
    }
}
