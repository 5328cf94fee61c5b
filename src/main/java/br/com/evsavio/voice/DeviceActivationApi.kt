/*
 * Speaks JSON to the app's provisioning server. The server's address is the one setting
 * jbmvoice.server (a system property), so every run can point the app at its own server.
 */
package br.com.evsavio.voice

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DeviceActivationApi {
    val server: String
        get() = System.getProperty("jbmvoice.server", "http://localhost:8480").trimEnd('/')

    /**
     * Posts body to the device-activation API at path, off the main thread, with the device token
     * when given; a failure is thrown with the server's message or a readable one.
     */
    suspend fun post(path: String = "", body: JSONObject? = null, token: String? = null): JSONObject =
        withContext(Dispatchers.IO) { requestJson("POST", "$server/api/device-activations$path", body, token) }
}

internal fun requestJson(method: String, url: String, body: JSONObject? = null, token: String? = null): JSONObject {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val status = try {
            connection.responseCode
        } catch (error: IOException) {
            throw IOException("Sem conexão com o servidor. Tente novamente.", error)
        }
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (status !in 200..299) throw IOException(json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Erro do servidor (HTTP $status)")
        return json ?: throw IOException("Resposta inválida do servidor")
    } finally {
        connection.disconnect()
    }
}
