/*
 * Draws the softphone settings screen in Compose and provides two helpers that read a
 * SoftphoneSettingsStore. The screen has a two-tab selector for choosing between the SIP account
 * section and the softphone section. It also has a card with ringtone choose and test buttons and
 * two switches. The composables keep no state of their own: they show the values passed in and
 * report taps through callbacks, so the caller must store each change and recompose with the new
 * value. Of the two plain functions, one turns the store's silent flag and ringtone URI into the
 * title shown on the card, and the other plays the stored ringtone once.
 */
package br.com.evsavio.voice

import android.content.Context
import android.media.RingtoneManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The selected index is checked against the fixed indexes 0 and 1, so any other value highlights
 * neither tab. For example, with selected = 1 the Softphone tab gets the purple container and
 * white content, while Conta SIP stays transparent with Muted content.
 */
@Composable
fun ConfigSectionSelector(
    selected: Int,
    onSelected: (Int) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF0B1B2E),
        border = BorderStroke(1.dp, Color(0xFF22384F))
    ) {
        Row(
            modifier = Modifier.padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each Triple holds a label, an icon and the index passed to onSelected. A new tab
            // therefore needs its own distinct index, and the caller's selected value must use the
            // same numbering. Every button has weight 1f, so the tabs share the row width equally.
            listOf(
                Triple("Conta SIP", Icons.Filled.Settings, 0),
                Triple("Softphone", Icons.Filled.Notifications, 1)
            ).forEach { (label, icon, index) ->
                FilledTonalButton(
                    onClick = { onSelected(index) },
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp),
                    shape = RoundedCornerShape(11.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = if (selected == index) Color(0xFF6E49A8) else Color.Transparent,
                        contentColor = if (selected == index) Color.White else Muted
                    ),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                ) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.width(5.dp))
                    // Keeping the label to one line stops it from wrapping inside the fixed 38dp
                    // button height.
                    Text(label, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * The switches only show vibrateOnIncoming and videoSpeakerphone as passed in. Flipping one calls
 * onVibrateChange or onVideoSpeakerChange, and the switch changes only when the caller supplies
 * the new value.
 */
@Composable
fun SoftphoneSettingsCard(
    ringtoneTitle: String,
    vibrateOnIncoming: Boolean,
    videoSpeakerphone: Boolean,
    onChooseRingtone: () -> Unit,
    onPreviewRingtone: () -> Unit,
    onVibrateChange: (Boolean) -> Unit,
    onVideoSpeakerChange: (Boolean) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Panel.copy(alpha = 0.94f)
    ) {
        Column(
            modifier = Modifier.padding(11.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(
                "Configurações do Softphone",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Toque e chamadas",
                color = Cyan,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )

            Surface(
                shape = RoundedCornerShape(13.dp),
                color = Color(0xFF0B1B2E),
                border = BorderStroke(1.dp, Color(0xFF22384F))
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        "Toque de campainha",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The title is shown exactly as given and cut to one line, so a long ringtone
                    // name cannot push the buttons down.
                    Text(
                        ringtoneTitle,
                        color = Muted,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                    // Both buttons use weight 1f, so "Escolher" and "Testar" split the row width
                    // evenly at 38dp tall.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(
                            onClick = onChooseRingtone,
                            modifier = Modifier
                                .weight(1f)
                                .height(38.dp),
                            shape = RoundedCornerShape(11.dp)
                        ) {
                            Text("Escolher", maxLines = 1)
                        }
                        OutlinedButton(
                            onClick = onPreviewRingtone,
                            modifier = Modifier
                                .weight(1f)
                                .height(38.dp),
                            shape = RoundedCornerShape(11.dp)
                        ) {
                            Text("Testar", maxLines = 1)
                        }
                    }
                }
            }

            SettingsSwitchRow(
                title = "Vibrar ao receber chamada",
                subtitle = "Vibração junto com a campainha",
                checked = vibrateOnIncoming,
                onCheckedChange = onVibrateChange
            )

            SettingsSwitchRow(
                title = "Viva-voz automático no vídeo",
                subtitle = "Ao iniciar ou atender vídeo",
                checked = videoSpeakerphone,
                onCheckedChange = onVideoSpeakerChange
            )
        }
    }
}

/**
 * The text column takes weight 1f, which leaves the Switch its natural width at the end of the
 * row. The 48dp minimum height keeps the row tall enough to tap even when its text is short.
 */
@Composable
private fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                subtitle,
                color = Muted,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * The checks run in a fixed order. The silent flag wins over any stored URI, and a null URI means
 * the phone's default ringtone. Otherwise RingtoneManager is asked for the title. A thrown
 * exception, a null Ringtone or a blank title all fall back to "Toque selecionado". For example, a
 * stored URI whose ringtone reports the title "Beep" yields "Beep".
 */
fun resolveRingtoneTitle(context: Context, store: SoftphoneSettingsStore): String {
    if (store.isSilent()) return "Silencioso"
    val uri = store.ringtoneUri() ?: return "Padrão do telefone"
    // runCatching turns any failure while looking up or reading the ringtone into null, so an
    // unreadable URI still produces a label instead of an error.
    return runCatching {
        RingtoneManager.getRingtone(context, uri)?.getTitle(context)
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Toque selecionado"
}

/**
 * When no URI is stored, the function returns without playing anything, so the phone's default
 * ringtone is never previewed here.
 */
fun previewRingtone(context: Context, store: SoftphoneSettingsStore) {
    val uri = store.ringtoneUri() ?: return
    runCatching {
        // A null Ringtone skips play(), and any exception from the lookup or from playback is
        // discarded, so the function never throws to its caller.
        RingtoneManager.getRingtone(context, uri)?.play()
    }
}
