/*
 * Sets up the app's Compose entry screen. On creation it gets the VoiceEngine from VoiceRuntime
 * and passes its active- and incoming-call flags to configureCallWindow. It starts VoiceService
 * when saved credentials exist, then renders JbmVoiceScreen inside AppMaintenanceHost under a dark
 * Material theme.
 */
package br.com.evsavio.voice

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so the composables always receive an initialised
     * engine.
     */
    private lateinit var voice: VoiceEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes the application context rather than this activity, so the engine request is not
        // tied to this activity instance.
        voice = VoiceRuntime.get(applicationContext)
        configureCallWindow(this, voice.hasActiveCall(), voice.hasIncomingCall())
        // With no saved credentials the service is not started, but the screen is still shown.
        if (voice.hasSavedCredentials()) VoiceService.ensureRunning(this)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Cyan,
                    onPrimary = Navy,
                    secondary = Green,
                    onSecondary = Navy,
                    background = Navy,
                    onBackground = Color.White,
                    surface = Panel,
                    onSurface = Color.White,
                    surfaceVariant = Color(0xFF10243A),
                    onSurfaceVariant = Color(0xFFD7E7F5),
                    outline = Color(0xFF6B8198)
                )
            ) {
                AppMaintenanceHost(voice) {
                    JbmVoiceScreen(voice)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Não fechar VoiceEngine aqui.
    }
}
