/*
 * Holds the state of a number raffle screen as Compose state and serves a small web remote on port
 * 8080 that can set the range and start a draw. A draw picks a random number in the range that is
 * not already in drawnNumbers, splits it into one digit per reel, and keeps isSpinning true for a
 * fixed time before showing the celebration. The server is started from init and stopped in
 * onCleared. Its /spin handler switches to the main dispatcher before it touches the shared state,
 * and then uses the same onEndNumberChange and startSpin calls as the view model's own methods.
 */
package com.evrerix.raffle

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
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
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.html.InputType
import kotlinx.html.body
import kotlinx.html.button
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

class RaffleViewModel : ViewModel() {
    var startNumber by mutableStateOf("1")
    var endNumber by mutableStateOf("1000")
    var isSpinning by mutableStateOf(false)
    var showCelebration by mutableStateOf(false)
    /**
     * Set to the wall-clock time each time a spin starts, so every spin gets a new value.
     */
    var lastSpinTrigger by mutableStateOf(0L)
    
    /**
     * One digit per reel, most significant first; its size follows reelCount.
     */
    var targetDigits by mutableStateOf(listOf(0, 0, 0, 0))
    var reelCount by mutableStateOf(4)
    var ipAddress by mutableStateOf("Unknown")
    var showRemoteInfo by mutableStateOf(false)
    /**
     * Cleared whenever the end number changes or when it holds as many numbers as the range has.
     */
    private val drawnNumbers = mutableSetOf<Int>()
    /**
     * Stays null until the coroutine launched in startServer assigns it.
     */
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    init {
        ipAddress = getLocalIpAddress()
        startServer()
        updateReelCount()
    }

    // 4 reels for values below 10000, otherwise one reel per digit
    private fun updateReelCount() {
        val end = endNumber.toIntOrNull() ?: 1000
        // For example, an end of 12345 gives 5 reels, while 9999 gives 4; an end that is not a
        // number falls back to 1000 and gives 4 reels.
        val count = if (end >= 10000) end.toString().length else 4
        if (count != reelCount) {
            reelCount = count
            // Keeps the leading digits already shown and pads new reels with 0. Shrinking from
            // [1,2,3,4,5] to 4 reels gives [1,2,3,4].
            targetDigits = List(reelCount) { i -> if(i < targetDigits.size) targetDigits[i] else 0 }
        }
    }

    fun onEndNumberChange(newValue: String) {
        // An empty string also passes this check; startSpin then reads it as 1000.
        if (newValue.all { it.isDigit() }) {
            endNumber = newValue
            updateReelCount()
            drawnNumbers.clear()
        }
    }

    fun startSpin() {
        // Calls made while a spin runs are ignored, including calls from /spin.
        if (isSpinning) return
        val start = startNumber.toIntOrNull() ?: 1
        val end = endNumber.toIntOrNull() ?: 1000
        // The order of the two values does not matter: a start of 50 and an end of 10 draw from
        // 10..50.
        val min = minOf(start, end)
        val max = maxOf(start, end)
        
        // The range size is computed in Long so that very wide ranges cannot overflow Int.
        if (drawnNumbers.size.toLong() >= (max.toLong() - min.toLong() + 1L)) {
            drawnNumbers.clear() // Reset if they've drawn them all
        }

        var resultNum: Int
        // Picks a number from min..max inclusive and picks again if it was already drawn; the Long
        // bound lets max be Int.MAX_VALUE.
        do {
            resultNum = Random.nextLong(min.toLong(), max.toLong() + 1L).toInt()
        } while (resultNum in drawnNumbers)
        
        drawnNumbers.add(resultNum)

        // For example, 42 with 4 reels becomes "0042", which gives [0,0,4,2].
        val numberStr = resultNum.toString().padStart(reelCount, '0')
        // This can happen when start is larger than end, because reelCount comes from the end
        // only. With a start of 123456 and an end of 1000 there are 4 reels, so 123456 shows as
        // 3456.
        val digitsToDisplay = if (numberStr.length > reelCount) {
            // Keep only the last digits when the number is longer than the reels
            numberStr.takeLast(reelCount)
        } else {
            numberStr
        }
        
        targetDigits = digitsToDisplay.map { it.toString().toInt() }

        // targetDigits is already set before isSpinning turns true, and the wait runs in a
        // coroutine so it does not block the caller.
        viewModelScope.launch {
            showCelebration = false
            isSpinning = true
            lastSpinTrigger = System.currentTimeMillis()
            
            // Wait for spins to finish (9.5 seconds base + stagger per reel)
            delay(9500L + (reelCount * 250L))
            isSpinning = false
            showCelebration = true
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string in a script block
    private fun escapeJs(value: String): String = buildString {
        // Escaping '<' as \x3C keeps a value such as "</script>" from closing the script block.
        for (c in value) {
            when (c) {
                '\\', '\'', '"' -> append('\\').append(c)
                '<' -> append("\\x3C")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                else -> append(c)
            }
        }
    }

    private fun startServer() {
        viewModelScope.launch {
            // start(wait = false) returns at once, so the launching coroutine is not blocked while
            // the server runs.
            server = embeddedServer(Netty, port = 8080) {
                routing {
                    get("/") {
                        // The page is built again for each request, so the placeholders show the
                        // current range.
                        call.respondHtml {
                            head {
                                title { +"Reffle Remote" }
                                meta { this.name = "viewport"; this.content="width=device-width, initial-scale=1" }
                                style {
                                    unsafe {
                                        +"""
                                            body { font-family: sans-serif; text-align: center; padding: 20px; background: #121212; color: white; }
                                            input { display: block; width: 80%; margin: 10px auto; padding: 15px; font-size: 1.2rem; border-radius: 8px; border: none; }
                                            button { width: 85%; padding: 15px; font-size: 1.5rem; background: #ffeb3b; color: black; border: none; border-radius: 8px; font-weight: bold; margin-top: 20px; }
                                        """.trimIndent()
                                    }
                                }
                            }
                            body {
                                h1 { +"Reffle Remote" }
                                p { +"Enter range and spin the TV!" }
                                input {
                                    type = InputType.number
                                    id = "startNum"
                                    placeholder = "Start (Current: $startNumber)"
                                }
                                input {
                                    type = InputType.number
                                    id = "endNum"
                                    placeholder = "End (Current: $endNumber)"
                                }
                                button {
                                    onClick = "spin()"
                                    +"SPIN!"
                                }
                                // An empty field falls back to the current value, which is
                                // inserted when the page is built.
                                script {
                                    unsafe {
                                        +"""
                                            function spin() {
                                                const start = document.getElementById('startNum').value || '${escapeJs(startNumber)}';
                                                const end = document.getElementById('endNum').value || '${escapeJs(endNumber)}';
                                                fetch('/spin?start=' + start + '&end=' + end);
                                            }
                                        """.trimIndent()
                                    }
                                }
                            }
                        }
                    }
                    get("/spin") {
                        val start = call.parameters["start"]
                        val end = call.parameters["end"]
                        // A request missing either parameter changes nothing, but it still gets
                        // the same reply.
                        if (start != null && end != null) {
                            // On the main thread, where the spin's state is kept
                            withContext(Dispatchers.Main) {
                                // startNumber is stored exactly as given. The end goes through
                                // onEndNumberChange, which ignores values containing anything
                                // other than digits.
                                startNumber = start
                                onEndNumberChange(end)
                                startSpin()
                            }
                        }
                        call.respondText("Spinning...")
                    }
                }
            }.start(wait = false)
        }
    }

    /**
     * Returns the first non-loopback address whose text has no colon, that is, an IPv4 address, in
     * the order the system lists its interfaces. It returns "Unknown" if there is no such address
     * or if the lookup throws.
     */
    private fun getLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val addresses = iface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    if (!addr.isLoopbackAddress) {
                        val sAddr: String? = addr.hostAddress
                        val isIPv4 = sAddr != null && sAddr.indexOf(':') < 0
                        if (isIPv4) return sAddr
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return "Unknown"
    }

    override fun onCleared() {
        // Allows a 1000 ms grace period and a 2000 ms timeout for the server to stop.
        server?.stop(1000, 2000)
    }
}
