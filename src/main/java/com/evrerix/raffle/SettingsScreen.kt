/*
 * A settings form that edits a RaffleDrawEngine directly: two text fields stage a new range,
 * switches toggle mute and the remote-address display, and buttons apply the range or clear the
 * history. The typed range lives only in this composable's remembered strings until APPLY parses
 * both and passes them to engine.onRangeChange. Mute and remote-address values are read from the
 * engine on each composition and written straight back, so the screen keeps no copy of its own.
 * RangeField and SettingSwitch are stateless rows whose values and change handlers belong to the
 * caller.
 */
package com.evrerix.raffle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Gold is shared by the title, the APPLY button, the address line and the checked switch track.
 */
private val Gold = Color(0xFFFFD700)
/**
 * Base style for field text and switch labels; the address line copies it with gold and a larger
 * size.
 */
private val LabelStyle = TextStyle(color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Medium)

@Composable
fun SettingsScreen(engine: RaffleDrawEngine, onBack: () -> Unit) {
    // remember has no key, so both strings are read from the engine once, on entry, and then
    // follow only the user's typing; APPLY does not rewrite them.
    var start by remember { mutableStateOf(engine.startRange.toString()) }
    var end by remember { mutableStateOf(engine.endRange.toString()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", modifier = Modifier.size(36.dp), tint = Color.White)
            }
            Spacer(modifier = Modifier.width(16.dp))
            Text("SETTINGS", style = TextStyle(color = Gold, fontSize = 40.sp, fontWeight = FontWeight.Black))
        }

        // The range; from an end of 10000 on, the engine gives each digit a reel.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each field writes straight into its remembered string, so the text can be anything
            // the keyboard allows until APPLY parses it.
            RangeField("Start", start) { start = it }
            RangeField("End", end) { end = it }
            Button(
                onClick = {
                    // An empty or non-numeric field leaves the range as it is.
                    val s = start.toIntOrNull()
                    val e = end.toIntOrNull()
                    if (s != null && e != null) engine.onRangeChange(s, e)
                },
                colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Color.Black)
            ) {
                Text("APPLY", fontSize = 24.sp, fontWeight = FontWeight.Black)
            }
        }

        // Shows whatever engine.isMuted holds and writes the flipped value back to the engine.
        SettingSwitch("Mute sounds", engine.isMuted) { engine.isMuted = it }
        SettingSwitch("Show remote address", engine.showRemoteInfo) { engine.showRemoteInfo = it }
        // The address appears only while the switch is on; its port, 8080, matches the one the
        // remote tests call.
        if (engine.showRemoteInfo) {
            Text("http://${engine.ipAddress}:8080", style = LabelStyle.copy(color = Gold, fontSize = 32.sp))
        }

        // Clears with one press and no confirmation step.
        Button(
            onClick = { engine.clearHistory() },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB71C1C), contentColor = Color.White)
        ) {
            Text("CLEAR HISTORY", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The number keyboard is only a hint to the input method, so the value can still hold non-digits,
 * which APPLY's toIntOrNull turns into a no-op.
 */
@Composable
private fun RangeField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        textStyle = LabelStyle,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}

/**
 * A checked value and a callback make each row; the caller owns the value.
 */
@Composable
private fun SettingSwitch(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, so a TV remote's centre key flips it wherever focus lands.
    Row(
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed label width puts every switch in the same column, whatever the label's length.
        Text(text, style = LabelStyle, modifier = Modifier.width(360.dp))
        // With onCheckedChange set to null the Switch only draws its state; the row's toggleable
        // handles every press.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.Black, checkedTrackColor = Gold)
        )
    }
}
