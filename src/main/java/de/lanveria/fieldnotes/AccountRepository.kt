/*
 * Keeps a signed-in session for an HTTP JSON account service and routes photo-companion record
 * reads and writes through it. Sign-in and registration post credentials, pull a token out of the
 * reply, and store it AES-GCM encrypted in private shared preferences under a key held in the
 * Android keystore. They then fetch the profile to cache the username and account id. Each
 * authenticated call decrypts the token with readToken and sends it through request, which turns
 * replies outside 200..299 into exceptions. Deleting the account, or a 404 from the profile in
 * currentAccount, also erases local files, finance keys, lock state and settings.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AccountRepository(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = context.applicationContext
        .getSharedPreferences("fieldnotes_account", Context.MODE_PRIVATE)

    /**
     * Only checks that ciphertext is stored, not that it still decrypts, so this can be true while
     * readToken later returns null and clears it.
     */
    fun hasSession(): Boolean = preferences.getString(TOKEN_KEY, null) != null

    fun cachedUsername(): String = preferences.getString(USERNAME_KEY, "").orEmpty()

    /**
     * Returns null without a network call when no usable token exists; otherwise it always asks
     * the server for the profile, which also refreshes the cached username and id.
     */
    fun currentAccount(): FieldNotesAccount? {
        val token = readToken() ?: return null
        return runCatching { profile(token) }
            .getOrElse { error ->
                val missing = error is AccountServiceException && error.statusCode == 404
                // Both cases drop the stored token and surface as UnauthorizedException; only a
                // 404 additionally wipes local data. Any other failure is rethrown unchanged with
                // the session kept.
                if (error is UnauthorizedException || missing) {
                    if (missing) wipeLocalData()
                    clearSession()
                    throw UnauthorizedException()
                }
                throw error
            }
    }

    fun signIn(email: String, password: String): FieldNotesAccount {
        // A blank email or empty password fails here with IllegalArgumentException before any
        // request is made.
        require(email.isNotBlank() && password.isNotEmpty()) {
            "Bitte E-Mail-Adresse und Passwort eingeben."
        }
        val body = JSONObject().apply {
            put("email", email.trim())
            put("password", password)
        }
        val response = request("/api/auth/login", method = "POST", body = body)
        val token = response.findToken()
            ?: throw AccountServiceException("Der Anmeldedienst hat kein Sitzungstoken zurückgegeben.")
        // The token must be stored before profile runs, and it is removed again if the profile
        // fetch or validation fails, so a half-finished sign-in leaves no session behind.
        writeToken(token)
        return try {
            profile(token)
        } catch (error: Exception) {
            clearSession()
            throw error
        }
    }

    fun register(
        email: String,
        password: String,
        username: String,
        location: String,
    ): FieldNotesAccount {
        require(email.isNotBlank() && password.isNotEmpty() && username.isNotBlank()) {
            "Bitte E-Mail-Adresse, Passwort und Benutzernamen eingeben."
        }
        val body = JSONObject().apply {
            put("email", email.trim())
            put("password", password)
            put("username", username.trim())
            put("location", location.trim())
            put("bio", "")
        }
        val response = request("/api/auth/register", method = "POST", body = body)
        val token = response.findToken()
        // When registration returns no token, this falls back to a normal login with the same
        // credentials, which also validates the profile.
        if (token == null) return signIn(email, password)
        writeToken(token)
        return try {
            profile(token)
        } catch (error: Exception) {
            clearSession()
            throw error
        }
    }

    fun signOut() = clearSession()

    /**
     * Prefers the id cached by profile; falls back to a network fetch, and throws when there is no
     * session at all.
     */
    @Throws(AccountServiceException::class)
    fun accountId(): String =
        preferences.getString(ACCOUNT_ID_KEY, null)
            ?: currentAccount()?.id
            ?: throw AccountServiceException("Bitte melde dich erneut an.")

    fun deleteAccount(currentPassword: String) {
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        val body = JSONObject().apply {
            put("currentPassword", currentPassword)
            // The server receives this fixed confirmation phrase alongside the password.
            put("confirmation", "KONTO LÖSCHEN")
        }
        request("/api/profile", method = "DELETE", body = body, token = token)
        // Runs only after the DELETE succeeded, because request throws on any non-2xx status.
        wipeLocalData()
        clearSession()
    }

    private fun wipeLocalData() {
        // Entfernt lokale Dateien, Finanzschlüssel, Sperrstatus und Einstellungen.
        appContext.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        FinanceKeys(appContext).remove(appContext)
        FinanceLock(appContext).clear()
        FinanceLock.unlocked = false
        appContext.getSharedPreferences("fieldnotes_settings", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Writes a camera, lens, or accessory record to the photo-companion record store.
     */
    fun saveGear(type: String, id: String, baseVersion: Int, payload: JSONObject, deleted: Boolean = false) {
        // Any other type fails with IllegalArgumentException before a request is made.
        require(type == "camera" || type == "lens" || type == "accessory")
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        request(
            path = "/api/photo-companion/records/$type/$id",
            method = "PUT",
            body = JSONObject().apply {
                put("baseVersion", baseVersion)
                // A new id is generated on every call, so two calls with the same payload are sent
                // as two distinct mutations.
                put("mutationId", UUID.randomUUID().toString())
                put("payload", payload)
                put("deleted", deleted)
            },
            token = token,
        )
    }

    fun listGear(): List<GearItem> {
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        // A reply without a records array is treated as an empty list.
        val rows = request("/api/photo-companion/records", method = "GET", token = token)
            .optJSONArray("records") ?: JSONArray()
        return buildList {
            // Rows for which gearFromRow yields null are dropped; the rest are ordered by type,
            // then by name ignoring case.
            for (index in 0 until rows.length()) gearFromRow(rows.getJSONObject(index))?.let(::add)
        }.sortedWith(compareBy({ it.type }, { it.name.lowercase() }))
    }

    /** Lists synchronized photo-companion rows without interpreting their opaque payloads. */
    fun listRecordRows(): List<JSONObject> {
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        val rows = request("/api/photo-companion/records", method = "GET", token = token)
            .optJSONArray("records") ?: JSONArray()
        // Rows are returned in server order without filtering.
        return buildList { for (index in 0 until rows.length()) add(rows.getJSONObject(index)) }
    }

    /** Writes a spot, spot protection, or sighting record. */
    @Throws(AccountServiceException::class, IOException::class, JSONException::class)
    fun putRecord(type: String, id: String, baseVersion: Int, payload: JSONObject, deleted: Boolean = false) {
        require(type == "spot" || type == "spot_protection" || type == "sighting")
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        request(
            path = "/api/photo-companion/records/$type/$id",
            method = "PUT",
            body = JSONObject().apply {
                put("baseVersion", baseVersion)
                put("mutationId", UUID.randomUUID().toString())
                put("payload", payload)
                put("deleted", deleted)
            },
            token = token,
        )
    }

    private fun profile(token: String): FieldNotesAccount {
        val response = request("/api/profile", method = "GET", token = token)
        // Accepts both a reply wrapped in a profile object and a flat profile.
        val profile = response.optJSONObject("profile") ?: response
        val accountId = runCatching {
            // The id must parse as a UUID and is stored in its canonical lowercase form; a missing
            // or malformed id fails the whole call.
            UUID.fromString(profile.optString("id")).toString()
        }.getOrNull() ?: throw AccountServiceException(
            "Das Benutzerprofil enthält keine gültige Feldblick-Benutzerkennung.",
        )
        val username = profile.optString("username")
        if (username.isBlank()) {
            throw AccountServiceException("Im Benutzerprofil fehlt der Anzeigename.")
        }
        // Written asynchronously with apply, so the values become visible in memory at once but
        // reach disk later.
        preferences.edit()
            .putString(USERNAME_KEY, username)
            .putString(ACCOUNT_ID_KEY, accountId)
            .apply()
        return FieldNotesAccount(
            id = accountId,
            email = profile.optString("email"),
            username = username,
        )
    }

    private fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject {
        // The base URL can be overridden through a JVM system property; path is appended
        // unchanged.
        val endpoint = URL(System.getProperty("fieldnotes.account.url", "https://api.feldblick.example") + path)
        val connection = endpoint.openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Both timeouts are 15 seconds, in milliseconds.
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val statusCode = connection.responseCode
            // errorStream may be null for error replies; the body then becomes an empty string.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A body that is empty or not a JSON object becomes an empty object, so callers never
            // see a parse error here.
            val json = runCatching { JSONObject(responseText) }.getOrDefault(JSONObject())
            // Only token-bearing calls map 401 to UnauthorizedException; a 401 from login falls
            // through to AccountServiceException with the server's message.
            if (statusCode == 401 && token != null) {
                throw UnauthorizedException()
            }
            if (statusCode !in 200..299) {
                // The message prefers the server's message field, then error, then a generic text
                // with the status, for example HTTP 500.
                throw AccountServiceException(
                    json.optString("message").ifBlank { json.optString("error") }
                        .ifBlank { "Die Verbindung ist fehlgeschlagen (HTTP $statusCode)." },
                    statusCode = statusCode,
                )
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Searches depth-first: direct token keys first, then the listed wrapper objects in order. For
     * example, {"data":{"session":{"jwt":"abc"}}} yields "abc"; non-string or blank values are
     * skipped.
     */
    private fun JSONObject.findToken(): String? {
        listOf("token", "accessToken", "access_token", "jwt").forEach { key ->
            val value = opt(key) as? String
            if (!value.isNullOrBlank()) return value
        }
        listOf("data", "user", "result", "auth", "session", "payload").forEach { key ->
            optJSONObject(key)?.findToken()?.let { return it }
        }
        return null
    }

    private fun writeToken(token: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        // The stored value is the cipher's generated IV followed by ciphertext and tag, Base64
        // encoded without line breaks.
        val encrypted = cipher.iv + cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        preferences.edit()
            .putString(TOKEN_KEY, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .apply()
    }

    private fun readToken(): String? {
        val encoded = preferences.getString(TOKEN_KEY, null) ?: return null
        return try {
            val payload = Base64.decode(encoded, Base64.NO_WRAP)
            // The payload must be longer than the IV, or the require throws and the catch below
            // handles it.
            require(payload.size > IV_SIZE)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                encryptionKey(),
                GCMParameterSpec(128, payload, 0, IV_SIZE),
            )
            String(cipher.doFinal(payload, IV_SIZE, payload.size - IV_SIZE), Charsets.UTF_8)
        } catch (error: Exception) {
            clearSession()
            null
        }
    }

    private fun encryptionKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private fun clearSession() {
        // Removes only the token; the cached username and account id stay in preferences.
        preferences.edit().remove(TOKEN_KEY).apply()
    }

    private companion object {
        const val KEY_ALIAS = "untamed_field_notes_session"
        const val TOKEN_KEY = "encrypted_session"
        const val USERNAME_KEY = "username"
        const val ACCOUNT_ID_KEY = "account_id"
        /**
         * Must match the length of the IV that writeToken prepends to the ciphertext.
         */
        const val IV_SIZE = 12
    }
}
