/*
 * Lets the app be used only when the installed build is at least the latest published release, and
 * exposes the result as Compose state that the UI recomposes on. verify runs one check at a time
 * through the mutex and keeps checking true while it runs. On success it records the release, sets
 * allowed and clears error. On any failure it denies access and shows a message. Cancellation is
 * rethrown, so a cancelled coroutine is not recorded as a denial.
 */
package br.com.evsavio.voice

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object VersionGate {
    var allowed by mutableStateOf(false)
        private set
    var release by mutableStateOf<AppRelease?>(null)
        private set
    var error by mutableStateOf("")
        private set
    var checking by mutableStateOf(false)
        private set

    private val mutex = Mutex()

    suspend fun verify(context: Context): Boolean = mutex.withLock {
        checking = true
        try {
            val latest = AppUpdater.check()
            release = latest
            val installed = AppUpdater.installedCode(context)
            // For example, installed code 41 against latest code 42 gives false, and 42 against 42
            // gives true.
            allowed = installed >= latest.code
            error = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            allowed = false
            error = "Não foi possível verificar a versão. Confira sua conexão e tente novamente."
        } finally {
            checking = false
        }
        allowed
    }
}
