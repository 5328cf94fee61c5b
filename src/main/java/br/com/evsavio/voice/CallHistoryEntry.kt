package br.com.evsavio.voice

data class CallHistoryEntry(val number: String, val name: String, val incoming: Boolean, val video: Boolean, val timestamp: Long)
