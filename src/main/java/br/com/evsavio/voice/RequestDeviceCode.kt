/*
 * Asks the activation API for a device code and writes the device token, code, expiry and request
 * id into Compose states. It marks the state as pending. Any failure other than coroutine
 * cancellation only sets the message. Every path ends with busy cleared.
 */
package br.com.evsavio.voice

import android.app.Activity
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

private suspend fun requestDeviceCode(activity: Activity, company: MutableState<String>, deviceName: MutableState<String>, contactName: MutableState<String>, contactPhone: MutableState<String>, deviceToken: MutableState<String>, code: MutableState<String>, expires: MutableState<String>, state: MutableState<String>, requestId: MutableState<String>, message: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        // The trimmed company value is sent twice, once as pbx_code and once as company_hint.
        val body = JSONObject()
            .put("pbx_code", company.value.trim())
            .put("device_name", deviceName.value.trim())
            .put("contact_name", contactName.value.trim())
            .put("contact_phone", contactPhone.value.trim())
            .put("company_hint", company.value.trim())
            .put("app_version", AppUpdater.installedName(activity))
        val response = DeviceActivationApi.post(body = body)
        // Missing keys make getString throw, which lands in the generic catch, and the states
        // already written stay set.
        deviceToken.value = response.getString("device_token")
        code.value = response.getString("code")
        expires.value = response.getString("expires_at")
        state.value = "pending"
        requestId.value = response.getString("id")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.message ?: "Não foi possível gerar o código"
    } finally {
        busy.value = false
    }
}
