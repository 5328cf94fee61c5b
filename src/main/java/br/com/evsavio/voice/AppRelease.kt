package br.com.evsavio.voice

/**
 * The latest published build as the release feed describes it: the APK's address and its SHA-256.
 */
data class AppRelease(val code: Long, val name: String, val apkUrl: String, val sha256: String)
