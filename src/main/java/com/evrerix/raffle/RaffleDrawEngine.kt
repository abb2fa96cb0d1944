/*
 * Holds the state for a raffle draw screen, picks winning numbers that have not been drawn before,
 * and runs a timed spin-and-reveal sequence with optional sounds before saving each winner to
 * history. It also starts an embedded HTTP server that serves a remote-control page and a /spin
 * endpoint, which sets the range and starts a draw on the main thread. The screen and the served
 * page both read the same Compose state, and the history flow supplies the numbers to exclude.
 * Sounds play only after setSoundManager is called, and onCleared stops the server that init
 * started.
 */
package com.evrerix.raffle

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.html.respondHtml
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.html.InputType
import kotlinx.html.body
import kotlinx.html.button
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.head
import kotlinx.html.id
import kotlinx.html.input
import kotlinx.html.meta
import kotlinx.html.onClick
import kotlinx.html.p
import kotlinx.html.script
import kotlinx.html.style
import kotlinx.html.title
import kotlinx.html.unsafe

class RaffleDrawEngine(application: Application) : AndroidViewModel(application) {
    private val repository = DrawHistoryRepository(application)
    private val selector = SecureNumberSelector()
    private var soundManager: SoundManager? = null
    /**
     * Assigned inside a coroutine, so it stays null until the launch runs; onCleared stops the
     * server only if it was assigned.
     */
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    var startRange by mutableStateOf(1)
    var endRange by mutableStateOf(1000)
    var reelCount by mutableStateOf(4)
    var isMuted by mutableStateOf(false)
    var isSpinning by mutableStateOf(false)
    var showWinner by mutableStateOf(false)
    var drawState by mutableStateOf(DrawState())
    var ipAddress by mutableStateOf("Unknown")
    var showRemoteInfo by mutableStateOf(false)

    /**
     * Eager sharing keeps history.value current for triggerDraw, but it holds an empty list until
     * the repository first emits.
     */
    val history: StateFlow<List<RaffleNumber>> = repository.drawHistory
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        // Read once at construction, so the shown address does not follow later network changes.
        ipAddress = getLocalIpAddress()
        startServer()
        updateReelCount()
    }

    fun setSoundManager(manager: SoundManager) {
        this.soundManager = manager
    }

    private fun updateReelCount() {
        // For an end of 10000 or more the reel count is the digit count of endRange, so 25000
        // gives 5 reels; any smaller end, such as 500, keeps 4 reels.
        val newReelCount = if (endRange >= 10000) endRange.toString().length else 4
        // The reels reset only when the count actually changes, so a new range with the same digit
        // count keeps the digits already shown.
        if (newReelCount != reelCount) {
            reelCount = newReelCount
            // Reset the reels to zeros for the new digit count
            drawState = DrawState(
                digits = List(reelCount) { 0 },
                trigger = 0L
            )
        }
    }

    fun onRangeChange(start: Int, end: Int) {
        startRange = start
        endRange = end
        updateReelCount()
    }

    fun resetReels() {
        if (isSpinning) return
        showWinner = false
        drawState = DrawState(
            digits = List(reelCount) { 0 },
            trigger = 0L
        )
    }

    fun triggerDraw() {
        if (isSpinning) return
        // Past winners are excluded; when pickNumber returns null the draw stops here with no
        // state change, and no spin or sound starts.
        val drawnNumbers = history.value.map { it.number }.toSet()
        val winningNum = selector.pickNumber(startRange, endRange, drawnNumbers) ?: return
        
        val raffleNumber = RaffleNumber(winningNum)
        val formatted = raffleNumber.formatDisplay(reelCount)
        // Each character of the formatted string becomes one reel digit, so a string such as
        // "0042" gives [0, 0, 4, 2].
        val reelValues = formatted.map { it.toString().toInt() }
        
        // A fresh timestamp gives every draw a distinct trigger, even when the digits match the
        // previous draw, while resets use 0L.
        drawState = DrawState(
            digits = reelValues,
            trigger = System.currentTimeMillis()
        )
        
        isSpinning = true
        showWinner = false

        if (!isMuted) {
            soundManager?.playSound("start")
        }

        // The order is 5 seconds of spinning, then the reveal sound, saving the winner and showing
        // the winner for 3 seconds.
        viewModelScope.launch {
            if (!isMuted) {
                soundManager?.playSound("spin", true)
            }
            
            // Let the reels spin before revealing the winner
            delay(5000) 
            
            // Stopping is not gated by isMuted, so a spin loop still ends when mute is switched on
            // mid-spin.
            soundManager?.stopSound("spin")
            if (!isMuted) {
                soundManager?.playSound("reveal")
            }

            isSpinning = false
            showWinner = true
            // The winner joins the exclusion set only here, after the spin. The isSpinning guard
            // keeps another draw from starting before then.
            repository.saveDraw(raffleNumber)
            
            delay(3000)
            showWinner = false
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            repository.clearHistory()
        }
    }

    private fun startServer() {
        viewModelScope.launch {
            // The server is built inside viewModelScope on port 8080, and start(wait = false)
            // returns at once instead of blocking the coroutine.
            server = embeddedServer(Netty, port = 8080) {
                routing {
                    get("/") {
                        call.respondHtml {
                            head {
                                title { +"Raffle Remote" }
                                meta("viewport", "width=device-width, initial-scale=1")
                                style {
                                    unsafe {
                                        +"""
                                            body { font-family: sans-serif; text-align: center; padding: 20px; background: #000511; color: white; }
                                            .card { background: #001222; padding: 20px; border-radius: 16px; border: 1px solid rgba(255,255,255,0.1); }
                                            h1 { color: #ffd700; margin-top: 0; }
                                            input { display: block; width: 90%; margin: 10px auto; padding: 15px; font-size: 1.2rem; border-radius: 8px; border: none; background: #1a242f; color: white; }
                                            button { width: 95%; padding: 18px; font-size: 1.6rem; background: #ffd700; color: black; border: none; border-radius: 12px; font-weight: 900; margin-top: 20px; cursor: pointer; }
                                        """.trimIndent()
                                    }
                                }
                            }
                            body {
                                div("card") {
                                    h1 { +"Raffle Remote" }
                                    p { +"Enter range and spin the TV!" }
                                    input(type = InputType.number) {
                                        id = "startNum"
                                        // The placeholders show the range current at request time,
                                        // because the page is rendered anew on each GET.
                                        placeholder = "Start (Current: $startRange)"
                                    }
                                    input(type = InputType.number) {
                                        id = "endNum"
                                        placeholder = "End (Current: $endRange)"
                                    }
                                    button {
                                        onClick = "spin()"
                                        +"SPIN!"
                                    }
                                }
                                // Empty fields fall back to the range baked into the page, and the
                                // fetch result is never read by the page.
                                script {
                                    unsafe {
                                        +"""
                                            function spin() {
                                                const start = document.getElementById('startNum').value || '$startRange';
                                                const end = document.getElementById('endNum').value || '$endRange';
                                                fetch('/spin?start=' + start + '&end=' + end);
                                            }
                                        """.trimIndent()
                                    }
                                }
                            }
                        }
                    }
                    get("/spin") {
                        // A missing or non-numeric parameter gives null, so no draw starts, yet
                        // the reply below is still "Spinning...".
                        val s = call.parameters["start"]?.toIntOrNull()
                        val e = call.parameters["end"]?.toIntOrNull()
                        if (s != null && e != null) {
                            // On the main thread, like the DRAW button, so the two never overlap
                            withContext(Dispatchers.Main) {
                                // The range is updated even when a spin is in progress, in which
                                // case triggerDraw returns without drawing.
                                onRangeChange(s, e)
                                triggerDraw()
                            }
                        }
                        call.respondText("Spinning...")
                    }
                }
            }.start(wait = false)
        }
    }

    private fun getLocalIpAddress(): String {
        try {
            // The result is the first non-loopback IPv4 address in enumeration order, and
            // "Unknown" is returned when none is found or enumeration throws.
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val addresses = iface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    val ip = addr.hostAddress
                    // Skip loopback and IPv6 addresses
                    if (!addr.isLoopbackAddress && ip != null && ip.indexOf(':') < 0) {
                        return ip
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "Unknown"
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the server with a 1000 ms grace period and a 2000 ms timeout.
        server?.stop(1000, 2000)
    }
}
