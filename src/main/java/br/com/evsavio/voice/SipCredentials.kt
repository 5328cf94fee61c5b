/*
 * Server, username, password and TLS flag; equality compares all four fields.
 */
package br.com.evsavio.voice

data class SipCredentials(val server: String, val username: String, val password: String, val useTls: Boolean)
