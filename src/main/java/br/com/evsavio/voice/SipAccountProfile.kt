/*
 * Account identity of server, username and TLS flag, with no password.
 */
package br.com.evsavio.voice

data class SipAccountProfile(val server: String, val username: String, val useTls: Boolean)
