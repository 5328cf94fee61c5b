/*
 * Draws the in-call control panel: two rows of toggle buttons for mute, speaker, keypad and video,
 * then a full-width hang-up button. It holds no state of its own. The caller passes each toggle's
 * current flag and a click callback, and each button only forwards its click, so the caller must
 * update the flags for the buttons to change. Every toggle is drawn by the shared private helper,
 * which colors it by its selected flag.
 */
package br.com.evsavio.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * The flags are read only to pick colors or enablement. videoAvailable alone decides whether the
 * video button can be pressed.
 */
@Composable
fun CallControls(
    muted: Boolean,
    speakerOn: Boolean,
    keypadVisible: Boolean,
    videoVisible: Boolean,
    videoAvailable: Boolean,
    onMute: () -> Unit,
    onSpeaker: () -> Unit,
    onKeypad: () -> Unit,
    onVideo: () -> Unit,
    onHangup: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Both buttons get weight 1f, so each row splits its width equally between them whatever
        // the label length.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            CallControl("Mudo", Icons.Default.MicOff, muted, onMute, Modifier.weight(1f))
            CallControl("Viva-voz", Icons.Default.VolumeUp, speakerOn, onSpeaker, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            CallControl("Teclado", Icons.Default.Dialpad, keypadVisible, onKeypad, Modifier.weight(1f))
            // Video is the only toggle given an explicit enabled flag; the other three use the
            // helper's default of true.
            CallControl("Vídeo", Icons.Default.Videocam, videoVisible, onVideo, Modifier.weight(1f), videoAvailable)
        }
        // Hang-up spans the full width with a fixed red container and a taller minimum height than
        // the toggles (52 dp versus 48 dp).
        Button(
            onClick = onHangup,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD92D25), contentColor = Color.White)
        ) {
        }
    }
}

/**
 * The modifier is required so each caller can pass its row weight; the minimum height is added on
 * top of it.
 */
@Composable
private fun CallControl(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean = true
) {
    // The selected flag switches between two fixed container colors. That color is used only while
    // the button is enabled; when it is disabled, Material's default disabled colors apply
    // instead.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = if (selected) Color(0xFF245F79) else Color(0xFF182334)
        ),
        contentPadding = PaddingValues(8.dp)
    ) {
        // contentDescription is null because the Text label beside the icon already names the
        // button for accessibility.
        Icon(icon, null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
}
