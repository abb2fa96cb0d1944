/*
 * Wraps app content in Material 3 with a fixed dark scheme, with no dynamic colors or light
 * variant.
 */
package com.evrerix.raffle.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Gold primary with black text on it, over near-black backgrounds.
 */
private val RaffleColors = darkColorScheme(
    primary = Color(0xFFFFD700),
    onPrimary = Color.Black,
    background = Color(0xFF000511),
    surface = Color(0xFF001222)
)

/** The app's Material 3 theme: dark, with gold accents. */
@Composable
fun RaffleTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = RaffleColors, content = content)
}
