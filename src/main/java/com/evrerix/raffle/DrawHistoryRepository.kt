/*
 * Keeps raffle draws in the preferences DataStore as one string set and exposes them as a flow.
 * saveDraw encodes each non-test draw as number|timestamp|isTest and adds it to the set;
 * drawHistory re-parses the set on each change, skipping unreadable entries, and lists them newest
 * first; clearHistory deletes the key, so the flow then emits an empty list.
 */
package com.evrerix.raffle

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The app's one preferences DataStore, in files/datastore/draw_history.preferences_pb
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "draw_history")

class DrawHistoryRepository(private val context: Context) {
    private val HISTORY_KEY = stringSetPreferencesKey("history_set")

    val drawHistory: Flow<List<RaffleNumber>> = context.dataStore.data
        .map { preferences ->
            val rawSet = preferences[HISTORY_KEY] ?: emptySet()
            rawSet.mapNotNull { item ->
                try {
                    // A malformed entry, with too few parts or a bad number or timestamp, throws
                    // and becomes null below, so mapNotNull drops it.
                    val parts = item.split("|")
                    RaffleNumber(
                        number = parts[0].toInt(),
                        timestamp = LocalDateTime.parse(parts[1]),
                        isTest = parts[2].toBoolean()
                    )
                } catch (e: Exception) {
                    null
                }
            }.sortedByDescending { it.timestamp }
        }

    suspend fun saveDraw(draw: RaffleNumber) {
        if (draw.isTest) return // Non salvare draw di test

        context.dataStore.edit { preferences ->
            val current = preferences[HISTORY_KEY] ?: emptySet()
            val newItem = "${draw.number}|${draw.timestamp}|${draw.isTest}"
            // Because the stored value is a set, a draw with the same number and timestamp as a
            // stored one adds nothing.
            preferences[HISTORY_KEY] = current + newItem
        }
    }

    suspend fun clearHistory() {
        context.dataStore.edit { it.remove(HISTORY_KEY) }
    }
}
