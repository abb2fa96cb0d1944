package com.evrerix.raffle

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RaffleScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val engine get() = ViewModelProvider(rule.activity)[RaffleDrawEngine::class.java]

    @Test
    fun startShowsTheRaffleScreen() {
        rule.onNodeWithText("RANGE: 1-1000").assertIsDisplayed()
        rule.onNodeWithText("DRAW RAFFLE").assertIsDisplayed()
        rule.onNodeWithContentDescription("Reset").assertIsDisplayed()
        rule.onNodeWithContentDescription("Settings").assertIsDisplayed()
        assertEquals(listOf(0, 0, 0, 0), engine.drawState.digits)
    }
}
