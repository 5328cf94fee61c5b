/*
 * Server, username, password and TLS flag, compared by value equality.
 */
package br.com.evsavio.voice

internal data class QrSipConfig(val server: String, val username: String, val password: String, val useTls: Boolean)
