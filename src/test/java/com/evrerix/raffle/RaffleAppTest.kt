/*
 * Drives the real MainActivity through its Compose UI, its web remote on port 8080 and its sound
 * calls, checking what a user would see. Time is moved by hand: advance runs the main looper
 * forward, while draw and remote wrap the button and the HTTP endpoint so each test waits for a
 * finished, saved draw. History is stored on disk and outlives each test, so it is cleared before
 * every one, and the tone recorder is reset with it. Screens are compared pixel for pixel where
 * reel placement matters.
 */
package com.evrerix.raffle

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.ToneGenerator
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.net.URL
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToneGenerator

/** The jobs as a user meets them, through the real MainActivity. */
@RunWith(RobolectricTestRunner::class)
class RaffleAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each use from the activity, so it returns the same engine instance the screen
     * uses.
     */
    private val engine get() = ViewModelProvider(rule.activity)[RaffleDrawEngine::class.java]

    /**
     * Stored draws carry over between tests, and a leftover draw would change which numbers are
     * free.
     */
    @Before
    fun emptyHistory() {
        engine.clearHistory()
        rule.waitUntil { engine.history.value.isEmpty() }
        ShadowToneGenerator.reset()
    }

    /**
     * Moving looper time alone lets timers fire; waitForIdle then lets Compose apply the resulting
     * state.
     */
    private fun advance(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    /**
     * Renders the whole window into a new bitmap, which needs native graphics mode to hold real
     * pixels.
     */
    private fun screen(): Bitmap {
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Calls the web remote. It hands draws to the main thread, so that turns while the call waits. */
    private fun remote(path: String): String {
        // idle() runs queued main-thread work without moving the clock, which is enough for the
        // handed-over draw to start.
        val answer = CompletableFuture.supplyAsync { URL("http://127.0.0.1:8080$path").readText() }
        while (!answer.isDone) shadowOf(Looper.getMainLooper()).idle()
        return answer.get()
    }

    /** Draws with the button and waits until the draw is saved; returns it. */
    private fun draw(): RaffleNumber {
        val before = engine.history.value.size
        rule.onNodeWithText("DRAW RAFFLE").performClick()
        advance(6)
        rule.waitUntil { engine.history.value.size == before + 1 }
        // The newest draw is first in the history.
        return engine.history.value.first()
    }

    /**
     * The default range of 1 to 1000 gives four reels, all at zero before any draw.
     */
    @Test
    fun startShowsTheRaffleScreen() {
        rule.onNodeWithText("RANGE: 1-1000").assertIsDisplayed()
        rule.onNodeWithText("DRAW RAFFLE").assertIsDisplayed()
        rule.onNodeWithContentDescription("Reset").assertIsDisplayed()
        rule.onNodeWithContentDescription("Settings").assertIsDisplayed()
        assertEquals(listOf(0, 0, 0, 0), engine.drawState.digits)
    }

    @Test
    fun drawSpinsToANewNumberAndListsItFirst() {
        rule.onNodeWithText("DRAW RAFFLE").performClick()
        rule.onNodeWithText("SPINNING...").assertIsDisplayed()
        advance(6)
        rule.onNodeWithText("WINNER!").assertIsDisplayed()
        rule.waitUntil { engine.history.value.size == 1 }
        val first = engine.history.value.single()
        assertTrue(first.number in 1..1000)
        // The reels must end on the drawn number laid out over four places.
        assertEquals(first.formatDisplay(4).map { it.digitToInt() }, engine.drawState.digits)
        rule.onNodeWithText("LATEST DRAWS").assertIsDisplayed()
        rule.onNodeWithText(first.number.toString()).assertIsDisplayed()
        rule.onNodeWithText(first.getFormattedTime()).assertIsDisplayed()

        // Lets the last reels settle before the second draw.
        advance(3)
        val second = draw()
        // The first number is excluded, so the second differs.
        assertNotEquals(first.number, second.number)
        assertEquals(listOf(second, first), engine.history.value)
    }

    @Test
    fun drawWithEveryNumberOfTheRangeTakenChangesNothing() {
        val taken = draw().number
        advance(3)
        engine.onRangeChange(taken, taken)
        val state = engine.drawState
        rule.onNodeWithText("DRAW RAFFLE").performClick()
        rule.waitForIdle()
        assertFalse(engine.isSpinning)
        assertEquals(state, engine.drawState)
    }

    @Test
    fun aRangeEndOf100000OrMoreGivesEveryDigitAReel() {
        engine.onRangeChange(123456, 123456)
        draw()
        assertEquals(6, engine.reelCount)
        assertEquals(listOf(1, 2, 3, 4, 5, 6), engine.drawState.digits)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDrawWhileLaterReelsStillTurnStopsEachReelOnItsDigit() {
        // The button is back after 5 s, while reels 2 to 4 turn until 6.5 to 9.5 s.
        rule.mainClock.autoAdvance = false
        // Each round clicks, moves the Compose clock and the looper past the spin, then runs one
        // frame so the next click lands on a fresh frame.
        repeat(2) {
            rule.onNodeWithText("DRAW RAFFLE").performClick()
            rule.mainClock.advanceTimeBy(6000)
            advance(6)
            rule.mainClock.advanceTimeByFrame()
        }
        rule.waitUntil { engine.history.value.size == 2 }
        // Ten more seconds lets every reel of the second draw finish turning.
        rule.mainClock.advanceTimeBy(10000)
        advance(3)
        rule.mainClock.advanceTimeByFrame()
        val spun = screen()
        // The same digits again, set at rest
        rule.mainClock.autoAdvance = true
        engine.drawState = engine.drawState.copy(trigger = 0L)
        rule.waitForIdle()
        // sameAs compares the two bitmaps pixel by pixel.
        assertTrue(spun.sameAs(screen()))
    }

    @Test
    fun resetBringsTheReelsBackToZeroButNotWhileSpinning() {
        rule.onNodeWithText("DRAW RAFFLE").performClick()
        val spinning = engine.drawState
        engine.resetReels()
        assertEquals(spinning, engine.drawState)
        advance(6)
        rule.onNodeWithContentDescription("Reset").performClick()
        assertEquals(listOf(0, 0, 0, 0), engine.drawState.digits)
        rule.onNodeWithText("WINNER!").assertDoesNotExist()
    }

    /**
     * Start and reveal play for 600 ms; the spin tone is started with -1, its looping duration.
     */
    @Test
    fun drawPlaysStartTheLoopingSpinThenReveal() {
        draw()
        assertEquals(
            listOf(ToneGenerator.TONE_PROP_ACK to 600L, ToneGenerator.TONE_SUP_CONGESTION to -1L, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD to 600L),
            ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration().toMillis() }
        )
    }

    /**
     * Applies 10000 to 20000, then applies again with End empty, which must keep that range; mute
     * is checked at the end by an empty tone list.
     */
    @Test
    fun settingsChangeTheRangeMuteClearAndShowTheRemote() {
        draw()
        advance(3)
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNode(hasSetTextAction() and hasText("Start")).performTextReplacement("10000")
        rule.onNode(hasSetTextAction() and hasText("End")).performTextReplacement("20000")
        rule.onNodeWithText("APPLY").performClick()
        rule.onNode(hasSetTextAction() and hasText("End")).performTextClearance()
        rule.onNodeWithText("APPLY").performClick()
        rule.onNodeWithText("Mute sounds").performClick()
        rule.onNodeWithText("CLEAR HISTORY").performClick()
        rule.onNodeWithText("Show remote address").performClick()
        rule.onNodeWithText("http://${engine.ipAddress}:8080").assertIsDisplayed()
        rule.onNodeWithContentDescription("Back").performClick()

        rule.onNodeWithText("RANGE: 10000-20000").assertIsDisplayed()
        rule.waitUntil { engine.history.value.isEmpty() }
        rule.onNodeWithText("LATEST DRAWS").assertDoesNotExist()
        ShadowToneGenerator.reset()
        val number = draw()
        assertTrue(number.number in 10000..20000)
        // An end of 20000 gives five reels.
        assertEquals(number.formatDisplay(5).map { it.digitToInt() }, engine.drawState.digits)
        assertEquals(emptyList<Any>(), ShadowToneGenerator.getPlayedTones())
    }

    @Test
    fun remoteServesThePageAndSpins() {
        val page = URL("http://127.0.0.1:8080/").readText()
        assertTrue(page.contains("Raffle Remote") && page.contains("Start (Current: 1)") && page.contains("End (Current: 1000)"))
        assertEquals("Spinning...", remote("/spin?start=5&end=9"))
        rule.onNodeWithText("RANGE: 5-9").assertIsDisplayed()
        advance(6)
        rule.waitUntil { engine.history.value.size == 1 }
        val number = engine.history.value.single().number
        assertTrue(number in 5..9)
        rule.onNodeWithText(number.toString()).assertIsDisplayed()
    }

    /**
     * Remote draws still run with the settings screen covering the reels; in the range 1 to 1 the
     * second call finds 1 taken and starts nothing.
     */
    @Test
    fun remoteDrawsWhileTheSettingsStayOpenNeverRepeatANumber() {
        rule.onNodeWithContentDescription("Settings").performClick()
        advance(6)
        remote("/spin?start=1&end=1")
        advance(6)
        rule.waitUntil { engine.history.value.size == 1 }
        remote("/spin?start=1&end=1")
        assertFalse(engine.isSpinning)
    }

    /**
     * A missing end or a non-numeric start must leave the range and the spin flag alone; the
     * replies themselves are not checked.
     */
    @Test
    fun remoteRefusesAMissingOrNonNumericValue() {
        URL("http://127.0.0.1:8080/spin?start=5").readText()
        URL("http://127.0.0.1:8080/spin?start=a&end=9").readText()
        rule.waitForIdle()
        rule.onNodeWithText("RANGE: 1-1000").assertIsDisplayed()
        assertFalse(engine.isSpinning)
    }
}
