/*
 * Builds the full-screen raffle view from the state of a RaffleDrawEngine: a background image, a
 * top bar with the number range and reset and settings buttons, a row of digit reels sized to the
 * screen, a draw button, a row of recent draws, and a winner overlay. Engine properties are read
 * directly during composition, and history is collected from a StateFlow. Buttons call back into
 * the engine (resetReels, triggerDraw) or into the settings callback. While isSpinning is true,
 * all three controls are disabled. HorizontalHistoryPanel, HistoryItem and WinnerBanner are the
 * sub-views used for the history row and the overlay.
 */
package com.evrerix.raffle

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no draw logic of its own. It reads isSpinning, showWinner, reelCount, the range and
 * drawState from the engine and passes user actions back to it.
 */
@Composable
fun RaffleScreen(
    engine: RaffleDrawEngine,
    onNavigateToSettings: () -> Unit
) {
    // Each new history emission recomposes the screen. Only the first 12 entries reach the panel
    // below.
    val history by engine.history.collectAsState()
    // Each reel gets its target digit from drawState.digits by index, and every reel gets the same
    // drawState.trigger.
    val drawState = engine.drawState
    // Remembered so the object attached to the draw button and the one the LaunchedEffect focuses
    // are the same across recompositions.
    val focusRequester = remember { FocusRequester() }

    // maxWidth and maxHeight feed the top spacer and the reel size. Children stack in order:
    // background, top bar, main column, and the overlay last so it covers the rest.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val screenWidth = maxWidth
        val screenHeight = maxHeight

        // Keyed on isSpinning, so this runs once on first composition and again each time a spin
        // ends. That puts focus on the draw button at start and after every draw. It sits in the
        // same subcomposition as the button, so it runs once the button's focusRequester is attached.
        LaunchedEffect(engine.isSpinning) {
            if (!engine.isSpinning) {
                focusRequester.requestFocus()
            }
        }

        // Background Layer (bottom)
        Image(
            painter = painterResource(id = R.drawable.background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = androidx.compose.ui.layout.ContentScale.FillBounds
        )

        // Top Control Bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(48.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Shows engine.startRange and engine.endRange joined by a dash, for example "RANGE:
            // 1-500".
            Text(
                text = "RANGE: ${engine.startRange}-${engine.endRange}",
                style = TextStyle(
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium
                )
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tint is set explicitly, which overrides the content color IconButton would
                // dim when disabled. That is why it is switched to gray by hand while spinning.
                IconButton(onClick = { engine.resetReels() }, enabled = !engine.isSpinning) {
                    Icon(
                        Icons.Default.Refresh, 
                        "Reset", 
                        modifier = Modifier.size(36.dp), 
                        tint = if (engine.isSpinning) Color.Gray else Color.White
                    )
                }
                Spacer(modifier = Modifier.width(16.dp))
                // Disabled during a spin like reset, so the settings screen cannot be opened until
                // the draw finishes.
                IconButton(
                    onClick = onNavigateToSettings, 
                    enabled = !engine.isSpinning
                ) {
                    Icon(
                        Icons.Default.Settings, 
                        "Settings", 
                        modifier = Modifier.size(36.dp), 
                        tint = if (engine.isSpinning) Color.Gray else Color.White
                    )
                }
            }
        }

        // This column fills the whole screen and sits under the top bar rather than below it. The
        // 25% top spacer is what keeps the reels clear of the bar.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Push reels down
            Spacer(modifier = Modifier.height(screenHeight * 0.25f))

            // Dynamic Reel dimensions
            val reelBoxHeight = (screenHeight * 0.20f).coerceIn(160.dp, 260.dp) 
            // The size scales with the screen but is clamped. On a 960x540dp screen,
            // 540*0.20=108dp becomes 160dp high and 960*0.08=76.8dp becomes 100dp wide. On
            // 1920x1080dp, the height stays 216dp and 153.6dp is capped to 140dp.
            val reelBoxWidth = (screenWidth * 0.08f).coerceIn(100.dp, 140.dp) 

            // Reels
            Row(
                modifier = Modifier
                    .wrapContentSize()
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(24.dp))
                    .padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp), 
                verticalAlignment = Alignment.Top
            ) {
                // Draws reelCount reels even if drawState has fewer digits. With 4 reels and
                // digits [7, 3], reels 2 and 3 get 0.
                repeat(engine.reelCount) { i ->
                    val targetDigit = drawState.digits.getOrElse(i) { 0 }
                    
                    // Keys by index, so anything ReelView remembers stays tied to that reel
                    // position across recompositions.
                    key(i) {
                        // A new NumberReel value is built on every composition. spinTrigger passes
                        // drawState.trigger through unchanged.
                        ReelView(
                            reel = NumberReel(
                                index = i,
                                targetDigit = targetDigit,
                                spinTrigger = drawState.trigger
                            ),
                            modifier = Modifier.size(width = reelBoxWidth, height = reelBoxHeight)
                        )
                    }
                }
            }

            // Takes all leftover height, pushing the draw button and history row to the bottom of
            // the screen.
            Spacer(modifier = Modifier.weight(1f))

            // Interaction Area
            Button(
                onClick = { engine.triggerDraw() },
                modifier = Modifier
                    .size(width = 280.dp, height = 80.dp)
                    .focusRequester(focusRequester),
                enabled = !engine.isSpinning,
                shape = RoundedCornerShape(40.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFFD700),
                    contentColor = Color.Black
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 10.dp)
            ) {
                // The label follows the same isSpinning flag that disables the button, so it reads
                // "SPINNING..." exactly while clicks are blocked.
                Text(
                    if (engine.isSpinning) "SPINNING..." else "DRAW RAFFLE",
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Horizontal list of the latest draws
            HorizontalHistoryPanel(
                draws = history.take(12), // Drawn numbers history
                modifier = Modifier.padding(bottom = 16.dp)
            )
        }

        // Victory Overlay
        if (engine.showWinner) {
            // Shown only while showWinner is true. It dims everything beneath with 60% black and
            // centers the banner.
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
                WinnerBanner()
            }
        }
    }
}

/**
 * The heading and its spacer appear only when there are draws. The LazyRow is composed even for an
 * empty list and then shows nothing.
 */
@Composable
fun HorizontalHistoryPanel(
    draws: List<RaffleNumber>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (draws.isNotEmpty()) {
            Text(
                text = "LATEST DRAWS",
                style = TextStyle(
                    color = Color(0xFFFFD700).copy(alpha = 0.6f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp
                ),
            )
            Spacer(Modifier.height(8.dp))
        }

        // With Arrangement.Center, a short list sits in the middle of the row rather than at the
        // left edge.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp),
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            // Items are addressed by position with no key, so item identity follows the list
            // index.
            items(draws.size) { index ->
                HistoryItem(draw = draws[index])
            }
        }
    }
}

@Composable
fun WinnerBanner() {
    val infiniteTransition = rememberInfiniteTransition(label = "winner")
    // The scale runs linearly from 0.9 to 1.1 in 400ms and back again in reverse mode, so one full
    // pulse takes 800ms.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )

    // Shadow takes its offset and blur in pixels, so the dp values are converted with the current
    // density. At density 2.0 that gives a 24px offset and a 60px blur.
    val density = LocalDensity.current
    val offsetX = with(density) { 12.dp.toPx() }
    val offsetY = with(density) { 12.dp.toPx() }
    val blurRadius = with(density) { 30.dp.toPx() }

    val shadowStyle = Shadow(
        color = Color.Black,
        offset = Offset(offsetX, offsetY),
        blurRadius = blurRadius
    )

    // scale only changes how the text is drawn. Its layout size stays the same, so the pulse does
    // not move the surrounding layout.
    Text(
        text = "WINNER!",
        modifier = Modifier.scale(pulseScale),
        style = TextStyle(
            color = Color(0xFFFFD700), 
            fontSize = 110.sp, 
            fontWeight = FontWeight.ExtraBold,
            shadow = shadowStyle
        )
    )
}

/**
 * The first padding sits outside the background and leaves 16dp between neighbouring cards. The
 * second padding insets the text inside the card.
 */
@Composable
fun HistoryItem(draw: RaffleNumber) {
    // One card of the LATEST DRAWS row: the number in gold over the time it was drawn.
    Column(
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The number is shown with plain toString, with no padding or grouping.
        Text(
            text = draw.number.toString(),
            style = TextStyle(color = Color(0xFFFFD700), fontSize = 28.sp, fontWeight = FontWeight.Black)
        )
        // The time text comes entirely from RaffleNumber.getFormattedTime().
        Text(
            text = draw.getFormattedTime(),
            style = TextStyle(color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        )
    }
}
