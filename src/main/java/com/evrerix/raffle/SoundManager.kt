package com.evrerix.raffle

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Plays the raffle's sound effects. The app ships no sound files, so each effect is its own tone
 * from android.media.ToneGenerator, on a generator of its own so that effects can overlap.
 */
class SoundManager(context: Context) {
    private val tones = mapOf(
        "start" to ToneGenerator.TONE_PROP_ACK,
        "spin" to ToneGenerator.TONE_SUP_CONGESTION, // repeats until stopped
        "reveal" to ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
    )
    private val generators = mutableMapOf<String, ToneGenerator>()

    fun playSound(name: String, loop: Boolean = false) {
        val tone = tones[name] ?: return
        val generator = generators.getOrPut(name) { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }
        // A duration of -1 keeps a repeating tone going until stopTone.
        generator.startTone(tone, if (loop) -1 else 600)
    }

    fun stopSound(name: String) {
        generators[name]?.stopTone()
    }

    fun release() {
        generators.values.forEach { it.release() }
        generators.clear()
    }
}
