package de.lanveria.fieldnotes

import android.content.Context
import android.util.Base64

/**
 * Der Datenschlüssel der Finanzen, nur auf diesem Gerät. Die Wiederherstellungsphrase ist seine
 * lesbare Form: 32 Byte in Base32, in Vierergruppen.
 */
class FinanceKeys(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Der Abgleich bleibt aus, solange die Server-Schnittstelle nicht freigegeben ist. */
    val syncOn: Boolean get() = NoRemote.AVAILABLE && prefs.getBoolean("sync_on", false)

    fun dataKey(): ByteArray? = prefs.getString("data_key", null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    fun isSetUp(): Boolean = dataKey() != null

    /** Ein neuer Schlüssel mit seiner Phrase; gespeichert wird er erst mit [commit]. */
    fun prepare(): PendingSetup {
        val key = FinanceCrypto.newDataKey()
        return PendingSetup(key, phraseOf(key))
    }

    fun commit(setup: PendingSetup) {
        prefs.edit().putString("data_key", Base64.encodeToString(setup.dataKey, Base64.NO_WRAP))
            .remove("pending_key").apply()
    }

    /** Sichert den noch nicht übernommenen Schlüssel sofort auf Platte; wirft, wenn das nicht gelingt. */
    fun persistPendingStrict(setup: PendingSetup) {
        val ok = prefs.edit().putString("pending_key", Base64.encodeToString(setup.dataKey, Base64.NO_WRAP)).commit()
        check(ok) { "Die Phrase konnte nicht gespeichert werden." }
    }

    /** Groß- und Kleinschreibung, Leerzeichen und Bindestriche zählen nicht. */
    fun phraseMatches(text: String): Boolean {
        val key = dataKey() ?: return false
        return normalize(text) == normalize(phraseOf(key))
    }

    fun remove(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun normalize(text: String) = text.uppercase().filter { it.isLetterOrDigit() }

    private fun phraseOf(key: ByteArray): String {
        val bits = StringBuilder()
        key.forEach { bits.append(Integer.toBinaryString(it.toInt() and 0xff).padStart(8, '0')) }
        while (bits.length % 5 != 0) bits.append('0')
        val chars = bits.chunked(5).map { ALPHABET[it.toInt(2)] }.joinToString("")
        return chars.chunked(4).joinToString("-")
    }

    private companion object {
        const val PREFS = "fieldnotes_finance_keys"
        const val ALPHABET = "ABCDEFGHJKMNPQRSTVWXYZ0123456789"
    }
}
