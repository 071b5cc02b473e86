package de.lanveria.fieldnotes

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Verschlüsselung einzelner Buchungen mit AES-GCM. Die Buchungs-ID ist als zusätzliche Angabe
 * gebunden: unter einer anderen ID oder mit einem anderen Schlüssel lässt sich nichts öffnen.
 */
object FinanceCrypto {
    private const val IV_SIZE = 12
    private val random = SecureRandom()

    fun newDataKey(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    /** 12 Byte IV, dahinter Chiffrat und Prüfsumme. */
    fun encryptRecord(key: ByteArray, id: String, json: String): ByteArray {
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(id.toByteArray(Charsets.UTF_8))
        return iv + cipher.doFinal(json.toByteArray(Charsets.UTF_8))
    }

    /** Null, wenn Schlüssel, ID oder Daten nicht passen. */
    fun decryptRecord(key: ByteArray, id: String, bytes: ByteArray): String? = runCatching {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 0, IV_SIZE))
        cipher.updateAAD(id.toByteArray(Charsets.UTF_8))
        String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }.getOrNull()
}
