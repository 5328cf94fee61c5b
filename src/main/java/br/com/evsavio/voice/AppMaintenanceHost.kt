/*
 * Wraps the app's content in a version gate. The gate is checked on every resume and once a
 * minute. While VersionGate.allowed is false and no call is running, a blocking screen replaces
 * the content. When the installed version code is below the published release code, the account is
 * blocked and the release is downloaded, validated and handed to the system installer. If install
 * permission is missing, the user is first sent to the unknown-sources settings screen. Compose
 * state holds the download progress, the error text, the ready APK and the last attempted release
 * code.
 */
package br.com.evsavio.voice

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun AppMaintenanceHost(voice: VoiceEngine, content: @Composable () -> Unit) {
    // Returns before composing anything, content included, when there is no hosting activity or it
    // is not a ComponentActivity.
    val activity = LocalActivity.current as? ComponentActivity ?: return
    val scope = rememberCoroutineScope()
    // Read once and remembered, so the displayed name and the code used for blocking stay fixed
    // while this host stays in composition.
    val installed = remember { AppUpdater.installedName(activity) }
    val installedCode = remember { AppUpdater.installedCode(activity) }
    var downloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableIntStateOf(0) }
    var downloadError by remember { mutableStateOf("") }
    var downloadedApk by remember { mutableStateOf<File?>(null) }
    // Holds the release code of the last download start. The blocking effect compares against it,
    // so a failed download for the same release is retried only from the button, not
    // automatically.
    var downloadAttemptedForCode by remember { mutableStateOf<Long?>(null) }
    var activeCall by remember { mutableStateOf(voice.hasActiveCall()) }

    // Runs on return from the settings screen. It rechecks the permission instead of reading the
    // result code, then installs whatever APK is in state at that moment.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (activity.packageManager.canRequestPackageInstalls()) installReady(downloadedApk, activity) { downloadError = it } else downloadError = "Autorize a instalação para concluir a atualização."
    }

    // The downloading flag allows at most one download at a time. Clearing the old APK and error
    // makes the status text describe only the new attempt.
    fun download(release: AppRelease) {
        if (downloading) return
        downloading = true
        downloadedApk = null
        downloadError = ""
        downloadProgress = 0
        downloadAttemptedForCode = release.code
        scope.launch {
            try {
                // Each progress value is applied in a new coroutine on this scope, so the state
                // write runs on the scope's dispatcher rather than wherever the callback is
                // invoked.
                val apk = AppUpdater.download(activity, release) { progress -> scope.launch { downloadProgress = progress } }
                // The APK is published to state only after validation passes, so a file that fails
                // validation is never offered for install.
                withContext(Dispatchers.IO) { AppUpdater.validate(activity, apk, release) }
                downloadedApk = apk
                requestInstall(activity, launcher, downloadedApk) { downloadError = it }
            } catch (error: CancellationException) {
                // Rethrowing lets cancellation stop the coroutine instead of showing it as a
                // download failure.
                throw error
            } catch (_: Exception) {
                // Any failure in download, validation or starting the install produces this single
                // retry message.
                downloadError = "Falha ao baixar ou validar a atualização. Toque em Tentar novamente."
            } finally {
                // Runs on every outcome, cancellation included, so the guard in download is never
                // left set.
                downloading = false
            }
        }
    }

    // If the gate passes, a saved account is restored only when credentials exist and no account
    // is active. If it fails, the account is blocked only when no call is in progress.
    suspend fun verify() {
        if (VersionGate.verify(activity)) {
            if (voice.hasSavedCredentials() && !voice.hasActiveAccount()) voice.restoreSavedAccount()
        } else if (!voice.hasActiveCall()) {
            voice.blockOutdatedAccount()
        }
    }

    DisposableEffect(activity) {
        // Re-verifies on every resume, for example after returning from the installer or the
        // settings screen.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) scope.launch { verify() } }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(Unit) {
        // Periodic check every 60 seconds, independent of resume events.
        while (true) { verify(); delay(60_000) }
    }
    LaunchedEffect(Unit) {
        // Polls the call state each second; the gate and the blocking effect react to changes in
        // it.
        while (true) { activeCall = voice.hasActiveCall(); delay(1_000) }
    }

    val release = VersionGate.release
    // Example: installed code 41 with release code 42 gives blocked = true. A null release never
    // blocks.
    val blocked = release != null && installedCode < release.code
    // Keyed on the release code and call state, so blocking and the automatic download wait until
    // a call ends. They run again when a newer release appears.
    LaunchedEffect(release?.code, activeCall) {
        if (blocked && !activeCall) {
            voice.blockOutdatedAccount()
            if (downloadAttemptedForCode != release.code) download(release)
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            Text("Acme Fone • Versão $installed", modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            // During a call the content stays visible, even when the version is not allowed.
            if (!VersionGate.allowed && !activeCall) {
                Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (blocked) "Atualização obrigatória" else "Verificando versão", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(16.dp))
                    Text("Versão instalada: $installed")
                    if (blocked) Text("Nova versão: ${release.name}")
                    Spacer(Modifier.height(16.dp))
                    // Message priority is: download error, progress, ready APK, gate error, update
                    // hint, then checking.
                    Text(when { downloadError.isNotBlank() -> downloadError; downloading -> "Baixando atualização do servidor: $downloadProgress%"; downloadedApk != null -> "Confirme a instalação para liberar o acesso."; VersionGate.error.isNotBlank() -> VersionGate.error; blocked -> "Atualize o aplicativo para entrar na sua conta."; else -> "Consultando a versão disponível no servidor..." })
                    Spacer(Modifier.height(16.dp))
                    // If blocked, the button installs a ready APK or restarts the download.
                    // Otherwise a spinner shows while checking, or a manual retry of verification.
                    if (downloading) LinearProgressIndicator(progress = { downloadProgress / 100f }, modifier = Modifier.fillMaxWidth())
                    else if (blocked) Button(onClick = { if (downloadedApk != null) requestInstall(activity, launcher, downloadedApk) { downloadError = it } else download(release) }) { Text(when { downloadedApk != null -> "Instalar atualização"; downloadError.isNotBlank() -> "Tentar novamente"; else -> "Atualizar agora" }) }
                    else if (VersionGate.checking) CircularProgressIndicator()
                    else Button(onClick = { scope.launch { verify() } }) { Text("Tentar novamente") }
                }
            } else Box(modifier = Modifier.weight(1f)) { content() }
        }
    }
}

private fun installReady(downloadedApk: File?, activity: ComponentActivity, onError: (String) -> Unit) {
    // Does nothing when no APK is ready. An exception while opening the installer becomes a
    // message instead of a crash.
    val apk = downloadedApk ?: return
    runCatching { AppUpdater.install(activity, apk) }.onFailure { onError("Não foi possível abrir o instalador. Tente novamente.") }
}

private fun requestInstall(activity: ComponentActivity, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, downloadedApk: File?, onError: (String) -> Unit) {
    // With install permission already granted, this goes straight to the installer. Otherwise it
    // opens this package's unknown-sources settings, and the launcher callback finishes the
    // install.
    if (activity.packageManager.canRequestPackageInstalls()) installReady(downloadedApk, activity, onError)
    else launcher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
}
