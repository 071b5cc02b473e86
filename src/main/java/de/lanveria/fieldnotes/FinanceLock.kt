package de.lanveria.fieldnotes

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import android.util.Base64

/**
 * Die Sperre vor den Finanzen: beim ersten Besuch wird eine PIN festgelegt, danach wird sie
 * abgefragt. Gespeichert wird nur ein gesalzener Hash.
 */
class FinanceLock(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("fieldnotes_finance_lock", Context.MODE_PRIVATE)

    fun hasPin(): Boolean = prefs.contains("pin_hash")

    /** Mindestens vier Ziffern; sonst false. */
    fun setPin(pin: String): Boolean {
        if (pin.length < 4 || !pin.all { it.isDigit() }) return false
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("pin_hash", hash(salt, pin)).apply()
        return true
    }

    fun check(pin: String): Boolean {
        val salt = prefs.getString("pin_salt", null)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return false
        return MessageDigest.isEqual(hash(salt, pin).toByteArray(), prefs.getString("pin_hash", "")!!.toByteArray())
    }

    /** Vergisst die PIN. */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun hash(salt: ByteArray, pin: String): String =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(salt + pin.toByteArray()), Base64.NO_WRAP)

    companion object {
        /** Gilt für die ganze App, bis MainActivity beim Stoppen wieder sperrt. */
        @Volatile var unlocked = false
        /** Einmal gesetzt, überspringt MainActivity das nächste Sperren (etwa für das Teilen eines Berichts). */
        @Volatile var suspendRelock = false
    }
}
