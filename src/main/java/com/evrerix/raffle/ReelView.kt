/*
 * Draws one slot-machine digit reel in Compose and spins it to a target digit whenever a trigger
 * value changes. The reel position is a single float in an Animatable: whole positions map to
 * digits mod 10, and the Canvas redraws the digits around that position each frame. A
 * LaunchedEffect keyed on spinTrigger runs a long eased tween and then a spring settle. While the
 * tween runs it writes a blur amount from the reel's speed, which the graphics layer turns into a
 * motion blur on Android 12 and later. A trigger of zero snaps straight to the target digit with
 * no blur.
 */
package com.evrerix.raffle

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ReelView(reel: NumberReel, modifier: Modifier = Modifier) {
    // A single, continuous, virtual floating point offset.
    // It infinitely scrolls down representing infinite ticks of the 0-9 wheel.
    val digitOffset = remember { Animatable(reel.targetDigit.toFloat()) }
    
    // Written by the spin effect and read only inside graphicsLayer, so blur changes update the
    // layer rather than recomposing the reel.
    var blurAmount by remember { mutableFloatStateOf(0f) }
    val textMeasurer = rememberTextMeasurer()

    // Gold color matching the reel design
    val gold = Color(0xFFFFE33B)

    // Changing the key cancels any spin in progress and starts again from the current offset;
    // negative triggers do nothing.
    LaunchedEffect(reel.spinTrigger) {
        if (reel.spinTrigger > 0L) {
            val startPos = digitOffset.value
            // Nearest whole position to the current offset, and the digit shown there
            val nearestPos = kotlin.math.floor(startPos + 0.5f)
            // The double modulo keeps the digit in 0..9 for negative positions, for example (-3 %
            // 10 + 10) % 10 = 7.
            val currentDigit = (nearestPos.toInt() % 10 + 10) % 10
            
            // Full loops of 10 ticks plus the steps to the target; later reels loop more.
            val rotations = 60 + (reel.index * 12)
            // Forward steps only: current 3 and target 7 give (10 - 3 + 7) % 10 = 4, and current 7
            // and target 7 give 0. For reel index 1 that makes 72 loops, so the total distance is
            // 724.
            val stepsToTarget = (10 - currentDigit + reel.targetDigit) % 10
            // The loops add a multiple of 10, so the digit reached depends only on stepsToTarget.
            val totalDistance = (rotations * 10f) + stepsToTarget
            // Counted from the nearest digit, so a spin that starts mid-turn still stops on a whole one
            val targetValue = nearestPos + totalDistance

            // Later reels spin longer
            val spinDuration = 5000 + (reel.index * 1500)
            
            // The block runs every animation frame. Velocity is in reel positions per second, so a
            // speed of 270 or more hits the 4.5 cap.
            digitOffset.animateTo(
                targetValue,
                animationSpec = tween(durationMillis = spinDuration, easing = CubicBezierEasing(0.2f, 0f, 0.2f, 1f))
            ) {
                // Update blur dynamically based on velocity
                val speed = Math.abs(this.velocity)
                blurAmount = (speed / 60f).coerceIn(0f, 4.5f)
            }
            
            // Clear blur before the settle spring
            blurAmount = 0f

            // Physical "Snap"
            digitOffset.animateTo(
                targetValue,
                animationSpec = spring(dampingRatio = 0.75f, stiffness = 1500f)
            )
        } else if (reel.spinTrigger == 0L) {
            // The reset path: the reel jumps to the target digit, dropping any leftover offset
            // from earlier spins.
            digitOffset.snapTo(reel.targetDigit.toFloat())
            blurAmount = 0f
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .clip(RoundedCornerShape(13.dp))
            .background(
                Brush.verticalGradient(listOf(
                    Color(0xFF111A24),
                    Color(0xFF293847), // center highlight
                    Color(0xFF111A24)
                ))
            )
            .border(2.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(13.dp))
            .clipToBounds(),
        contentAlignment = Alignment.Center
    ) {
        val density = LocalDensity.current
        // Font size scales with the reel height
        val fontSize = (maxHeight.value * 0.65f).sp
        // The text is 65% of the reel height, and the style is rebuilt only when that size
        // changes.
        val textStyle = remember(fontSize) {
            TextStyle(
                color = gold,
                fontSize = fontSize,
                fontWeight = FontWeight.Black,
                shadow = Shadow(
                    color = Color.Black.copy(alpha = 0.9f),
                    offset = with(density) { Offset(2.dp.toPx(), 3.dp.toPx()) },
                    blurRadius = with(density) { 6.dp.toPx() }
                )
            )
        }
        
        // Pre-measure digits once per style so drawing doesn't re-measure them
        val measuredDigits = remember(textStyle) {
            (0..9).map { textMeasurer.measure(it.toString(), textStyle) }
        }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // RenderEffect.createBlurEffect needs API 31 (S). Blur amounts of 0.5 or less
                    // set no effect.
                    if (blurAmount > 0.5f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        renderEffect = RenderEffect.createBlurEffect(
                            blurAmount, blurAmount, Shader.TileMode.CLAMP
                        ).asComposeRenderEffect()
                    }
                }
        ) {
            // Each digit takes up one full canvas height, so one offset unit equals one canvas
            // height of scroll.
            val itemHeight = size.height
            val currentOffset = digitOffset.value
            // At offset 12.3, baseIndex is 12 and indices 11 to 14 are drawn. Digit 2 sits 0.3
            // heights below centre and digit 3 sits 0.7 heights above it, so a rising offset
            // scrolls the digits downward.
            val baseIndex = kotlin.math.floor(currentOffset).toInt()
            
            // Draw the digits just above, at and below the current offset
            for (i in (baseIndex - 1)..(baseIndex + 2)) {
                val digit = (i % 10 + 10) % 10
                val yRel = (i - currentOffset) * itemHeight
                val measured = measuredDigits[digit]
                
                val x = (size.width - measured.size.width) / 2f
                // Subtracting yRel places higher indices higher on screen.
                val y = (size.height - measured.size.height) / 2f - yRel
                drawText(measured, topLeft = Offset(x, y))
            }
        }
        
        // Glass overlay shading the top and bottom of the reel
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.0f to Color.Black.copy(alpha = 0.7f),
                        0.25f to Color.Transparent,
                        0.5f to Color.White.copy(alpha = 0.03f),
                        0.75f to Color.Transparent,
                        1.0f to Color.Black.copy(alpha = 0.7f)
                    )
                )
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF0F1B2D)
@Composable
fun ReelViewPreview() {
    // With spinTrigger 0 the effect only snaps, so the preview shows a still 7.
    ReelView(
        reel = NumberReel(index = 0, targetDigit = 7, spinTrigger = 0),
        modifier = Modifier.fillMaxSize()
    )
}
