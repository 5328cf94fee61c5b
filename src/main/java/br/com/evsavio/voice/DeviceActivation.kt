/*
 * Shows a dialog in which a device asks for activation and then waits until its SIP account is
 * approved and stored. The form hands its fields to requestDeviceCode, which posts them and fills
 * the shared request id, token, code, expiry and state. Setting the request id starts a loop that
 * polls every five seconds, and a second loop counts down the seconds to expiry. On approval the
 * loop builds SipCredentials, passes them to activateDevice, checks that CredentialStore loads the
 * same values back, acknowledges, and reports them through onConfigured. Closing the dialog while
 * a request is pending or approved first posts a cancel.
 */
package br.com.evsavio.voice

import android.app.Activity
import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.CancellationException

@Composable
fun DeviceActivationDialog(
    onClose: () -> Unit,
    onConfigured: (SipCredentials) -> Unit,
) {
    // With no current activity the composable returns before declaring any state, so nothing is
    // shown; the activity is later needed to activate and read stored credentials.
    val activity = LocalActivity.current ?: return
    val scope = rememberCoroutineScope()
    // The rememberSaveable fields survive activity recreation, so a pending request resumes
    // polling afterwards; message, busy and remaining use plain remember and restart empty, false
    // and zero.
    val company = rememberSaveable { mutableStateOf("") }
    val extension = rememberSaveable { mutableStateOf("") }
    val extensionPassword = rememberSaveable { mutableStateOf("") }
    // Default device name, cut to the same 100 characters the name field allows.
    val name = rememberSaveable { mutableStateOf("${Build.MANUFACTURER} ${Build.MODEL}".take(100)) }
    val requestId = rememberSaveable { mutableStateOf("") }
    val deviceToken = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val expiresAt = rememberSaveable { mutableStateOf("") }
    val state = rememberSaveable { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val remaining = remember { mutableIntStateOf(0) }

    // Recomputed on every recomposition; only pending and approved count as live, while rejected,
    // expired, cancelled, completed and the initial empty string all bring back the request form.
    val canPoll = state.value == "pending" || state.value == "approved"
    // Keyed on the request id, so generating a new code cancels the old loop and starts one for
    // the new request.
    LaunchedEffect(requestId.value) {
        if (requestId.value.isEmpty()) return@LaunchedEffect
        while (state.value == "pending" || state.value == "approved") {
            // An expiry string that fails to parse gives null, and the local expiry check is then
            // skipped, leaving expiry to the server state.
            val expiredAt = runCatching { Instant.parse(expiresAt.value) }.getOrNull()
            // Expired once now is equal to or after the expiry instant, checked before each poll
            // so no request goes out for a dead code.
            if (expiredAt != null && !Instant.now().isBefore(expiredAt)) {
                state.value = "expired"
                message.value = "Este código expirou. Gere um novo para continuar."
                break
            }

            try {
                val response =
                    DeviceActivationApi.post("/${requestId.value}/poll", token = deviceToken.value)
                // The server state replaces the local one; clearing the message removes any
                // earlier connection error after a successful poll.
                state.value = response.getString("state")
                message.value = ""
                if (state.value == "approved") {
                    val configuration = response.getJSONObject("configuration")
                    val credentials =
                        SipCredentials(
                            server = configuration.getString("server"),
                            username = configuration.getString("username"),
                            password = configuration.getString("password"),
                            useTls = configuration.getBoolean("use_tls"),
                        )
                    // A blank field throws IllegalArgumentException, which the generic handler
                    // below turns into a message; the state stays approved, so the loop polls and
                    // tries again after five seconds.
                    require(credentials.server.isNotBlank() && credentials.username.isNotBlank() && credentials.password.isNotBlank())
                    // Activation runs on the IO dispatcher, keeping it off the main thread this
                    // effect runs on.
                    withContext(Dispatchers.IO) { activateDevice(activity, credentials) }
                    // Reading the store back and comparing with equals confirms the account was
                    // saved before the server is told; a mismatch also ends up in the retry path.
                    require(CredentialStore(activity).load() == credentials)
                    // The account is already stored, so a failed acknowledgement does not block completion.
                    try {
                        DeviceActivationApi.post("/${requestId.value}/ack", token = deviceToken.value)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                    // Completed is set before the callback, so canPoll turns false and the
                    // countdown effect restarts and stops.
                    state.value = "completed"
                    onConfigured(credentials)
                    break
                }
                // These states end the loop at the check below; their messages then show on the
                // form, which appears again because canPoll is now false.
                if (state.value == "rejected") {
                    message.value = "O administrador recusou esta solicitação."
                }
                if (state.value == "expired") {
                    message.value = "Este código expirou. Gere um novo para continuar."
                }
                if (state.value == "cancelled") {
                    message.value = "Solicitação cancelada."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other failure keeps the current state, so a pending request is polled again
                // after the delay.
                message.value = error.message ?: "Sem conexão. Tentando novamente…"
            }
            // Leaves at once on a final state instead of waiting five seconds before the while
            // condition is checked again.
            if (state.value != "pending" && state.value != "approved") break
            delay(5_000)
        }
    }

    // canPoll is captured when the effect starts, so the while only ends when a change of canPoll
    // or expiry restarts the effect.
    LaunchedEffect(expiresAt.value, canPoll) {
        while (canPoll) {
            // Whole seconds left, clamped at zero; a missing or bad expiry gives zero. For example
            // 125 seconds left shows as 2:05 in the waiting text.
            remaining.intValue =
                runCatching {
                    (Instant.parse(expiresAt.value).epochSecond - Instant.now().epochSecond)
                        .toInt()
                        .coerceAtLeast(0)
                }.getOrDefault(0)
            delay(1_000)
        }
    }

    fun close() {
        // Ignored while a code request or a cancel is running, so the dialog cannot close halfway
        // through one.
        if (busy.value) return
        // With no request or a request already final there is nothing to cancel on the server, so
        // the dialog closes at once.
        if (requestId.value.isEmpty() || !canPoll) {
            onClose()
            return
        }
        busy.value = true
        // The cancel is best effort: errors are swallowed, and finally always clears busy and
        // closes the dialog.
        scope.launch {
            try {
                DeviceActivationApi.post("/${requestId.value}/cancel", token = deviceToken.value)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            } finally {
                busy.value = false
                onClose()
            }
        }
    }

    // Dismissing from outside or by back goes through the same close logic as the button.
    Dialog(onDismissRequest = ::close) {
        Surface(
            shape = MaterialTheme.shapes.large,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Solicitar ativação", style = MaterialTheme.typography.headlineSmall)
                // The form is shown before the first request and again after a final state; the
                // waiting view is shown only while a request is pending or approved.
                if (requestId.value.isEmpty() || !canPoll) {
                    Text(
                        "Se você já é cliente, informe o código da empresa. Se ainda não é, deixe-o vazio e informe seu contato para a ACME apresentar os planos.",
                    )
                    OutlinedTextField(
                        value = company.value,
                        onValueChange = { company.value = it.take(50) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        label = { Text("Código da empresa (opcional)") },
                        singleLine = true,
                    )
                    // Contact and password fields appear only without a company code; hidden
                    // values stay in state and requestDeviceCode still sends them.
                    if (company.value.isBlank()) {
                        OutlinedTextField(
                            value = extension.value,
                            onValueChange = { extension.value = it.take(100) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text("E-mail ou telefone") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = extensionPassword.value,
                            onValueChange = { extensionPassword.value = it.take(40) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text("Senha") },
                            singleLine = true,
                        )
                    }
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it.take(100) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        label = { Text("Nome deste aparelho") },
                        singleLine = true,
                    )
                    // Warns that approval replaces an existing account; checked on each
                    // recomposition of the form.
                    if (CredentialStore(activity).hasSavedAccount()) {
                        Text(
                            "Ao aprovar, a conta deste aparelho será substituída pelo ramal selecionado.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (message.value.isNotBlank()) {
                        Text(message.value, color = MaterialTheme.colorScheme.error)
                    }
                    // Sets busy before launching, so a second tap cannot start another request
                    // while this one runs.
                    Button(
                        onClick = {
                            busy.value = true
                            message.value = ""
                            scope.launch {
                                requestDeviceCode(
                                    activity = activity,
                                    company = company,
                                    name = name,
                                    extension = extension,
                                    extensionPassword = extensionPassword,
                                    deviceToken = deviceToken,
                                    code = code,
                                    expiresAt = expiresAt,
                                    state = state,
                                    requestId = requestId,
                                    message = message,
                                    busy = busy,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled =
                            !busy.value &&
                            name.value.isNotBlank() &&
                            (
                                company.value.isNotBlank() || (
                                    extension.value.isNotBlank() &&
                                        extensionPassword.value.length >= 8
                                )
                            ),
                    ) {
                        Text(
                            when {
                                busy.value -> "Gerando…"
                                // After a rejected or expired request the id is still set, so the
                                // label offers a new code.
                                requestId.value.isEmpty() -> "Gerar código"
                                else -> "Gerar novo código"
                            },
                        )
                    }
                } else {
                    Text("Informe este código à equipe ACME para liberar sua linha:")
                    Text(
                        code.value,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Aguardando aprovação · ${remaining.intValue / 60}:${
                            (remaining.intValue % 60).toString().padStart(2, '0')
                        }",
                    )
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(
                        "Após a aprovação, o ramal será configurado automaticamente. Você não precisa digitar a senha SIP.",
                    )
                    if (message.value.isNotBlank()) {
                        Text(message.value, color = MaterialTheme.colorScheme.error)
                    }
                }
                TextButton(
                    onClick = ::close,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) {
                    Text(if (busy.value) "Aguarde…" else "Voltar ao login manual")
                }
            }
        }
    }
}

/**
 * Receives the dialog's state holders and writes the request result into them; the caller must
 * already have set busy, which this clears in finally on every path.
 */
private suspend fun requestDeviceCode(
    activity: Activity,
    company: MutableState<String>,
    name: MutableState<String>,
    extension: MutableState<String>,
    extensionPassword: MutableState<String>,
    deviceToken: MutableState<String>,
    code: MutableState<String>,
    expiresAt: MutableState<String>,
    state: MutableState<String>,
    requestId: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val params =
            JSONObject().apply {
                // Text fields are trimmed, but the password is sent exactly as typed.
                put("company_code", company.value.trim())
                put("device_name", name.value.trim())
                put("contact", extension.value.trim())
                put("password", extensionPassword.value)
            }
        // An empty path with the params body creates the request; the reply is read from its data
        // object, and a missing key throws into the generic handler below.
        val response = DeviceActivationApi.post("", params)
        val data = response.getJSONObject("data")
        deviceToken.value = data.getString("device_token")
        code.value = data.getString("activation_code")
        expiresAt.value = data.getString("expires_at")
        // The request id is written last, after the token, expiry and pending state, so the
        // polling effect it starts already sees a live state and the values it needs.
        state.value = "pending"
        requestId.value = data.getInt("id").toString()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failed request leaves the previous request id and state unchanged and shows the error
        // message or a fallback.
        message.value = error.message ?: "Não foi possível gerar o código. Tente novamente."
    } finally {
        busy.value = false
    }
}
