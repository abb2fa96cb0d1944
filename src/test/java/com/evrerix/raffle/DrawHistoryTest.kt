/*
 * Tests that draws survive restarts in DataStore, that the web remote lives and dies with the
 * activity, and that the repository orders, filters and clears records. The first two tests build
 * the full MainActivity and drive the main looper by hand; the last talks to DrawHistoryRepository
 * and the raw preferences directly.
 */
package com.evrerix.raffle

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ConnectException
import java.net.URL
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

// The app's DataStore lives once per JVM, in the files of the test that first uses it: surefire
// gives each class a JVM of its own, and the test that reads the file runs first.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DrawHistoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = DrawHistoryRepository(context)

    /**
     * Polls up to 300 rounds; each advances the main looper 100 ms of virtual time and sleeps 10
     * ms of real time so background storage work can finish, giving about 30 s of virtual time
     * before failing.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Starts the app, waits for its stored history, draws once from 1 to 2 and finishes it. */
    private fun drawInAFreshStart(stored: Int): List<RaffleNumber> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = ViewModelProvider(controller.get())[RaffleDrawEngine::class.java]
        // Waiting for the stored count first means the draw runs only after the saved history has
        // loaded.
        idleUntil { engine.history.value.size == stored }
        engine.onRangeChange(1, 2)
        engine.triggerDraw()
        idleUntil { engine.history.value.size == stored + 1 }
        val history = engine.history.value
        // Finishing and destroying the activity ends the run, so the next call starts from a new
        // activity and reads storage afresh.
        controller.get().finish()
        controller.pause().stop().destroy()
        return history
    }

    @Test
    fun aDrawIsKeptOnDiskAcrossARestartAndNotDrawnAgain() {
        ShadowChoreographer.setPaused(true)
        runBlocking { repository.clearHistory() }
        val first = drawInAFreshStart(0).single()
        val file = File(context.filesDir, "datastore/draw_history.preferences_pb")
        // ISO_8859_1 maps every byte to one character, so the binary file can be searched for the
        // number|timestamp|false record.
        assertTrue(file.readText(Charsets.ISO_8859_1).contains("${first.number}|${first.timestamp}|false"))
        val second = drawInAFreshStart(1)
        // History is newest first, so if the first draw was 2 the second must be 1, giving [1, 2];
        // 3 minus the first is always the other number.
        assertEquals(listOf(3 - first.number, first.number), second.map { it.number })
    }

    @Test
    fun remoteAnswersWhileTheActivityRunsAndStopsWithIt() {
        // Running twice shows the port is free again after destroy and a new activity can bind it.
        repeat(2) {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            assertTrue(URL("http://127.0.0.1:8080/").readText().contains("Raffle Remote"))
            controller.get().finish()
            controller.pause().stop().destroy()
            assertThrows(ConnectException::class.java) { URL("http://127.0.0.1:8080/").readText() }
        }
    }

    @Test
    fun repositoryKeepsRealDrawsNewestFirstSkipsBadRecordsAndClears() = runBlocking {
        repository.clearHistory()
        repository.saveDraw(RaffleNumber(7, LocalDateTime.of(2026, 1, 1, 10, 0)))
        repository.saveDraw(RaffleNumber(9, LocalDateTime.of(2026, 1, 1, 11, 0)))
        repository.saveDraw(RaffleNumber(8, isTest = true))
        val key = stringSetPreferencesKey("history_set")
        // Adds one record with an unparsable time and one with no separators straight to the
        // stored set.
        context.dataStore.edit { it[key] = it[key]!! + "12|yesterday|false" + "13" }
        // Neither the test draw 8 nor the two bad records appear, and 9 at 11:00 comes before 7 at
        // 10:00.
        assertEquals(listOf(9, 7), repository.drawHistory.first().map { it.number })
        repository.clearHistory()
        assertTrue(repository.drawHistory.first().isEmpty())
    }
}
