/*
 * Checks that RaffleViewModel sizes its reels from a six-digit range and ignores a second spin
 * request while spinning, with no activity involved.
 */
package com.evrerix.raffle

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine's older twin draws the same way, with no screen of its own. */
@RunWith(RobolectricTestRunner::class)
class RaffleViewModelTest {
    private val store = ViewModelStore()
    private val model = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[RaffleViewModel::class.java]

    /**
     * Clearing the store runs the model's onCleared after each test.
     */
    @After
    fun stopTheRemote() = store.clear()

    @Test
    fun aSixDigitDrawFillsSixReelsAndASpinWhileSpinningIsIgnored() {
        model.startNumber = "123456"
        // Range 123456 to 123457 fixes only the first five digits; the sixth is 6 or 7.
        model.onEndNumberChange("123457")
        model.startSpin()
        val digits = model.targetDigits
        assertEquals(6, model.reelCount)
        assertEquals(listOf(1, 2, 3, 4, 5), digits.take(5))
        model.startSpin()
        assertEquals(digits, model.targetDigits)
    }
}
