/*
 * Immutable value pairing a contact name with a phone string.
 */
package br.com.evsavio.voice

internal data class PhoneContact(val name: String, val phone: String)
