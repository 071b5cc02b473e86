package de.lanveria.fieldnotes

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Update-Hinweis: die App liest die erste Zeile einer Text-Datei.
// Steht dort "UNTAMED_APP_VERSION:<nummer>" und ist das eine neuere Version
// als die installierte, wird diese Version zurueckgegeben.
const val FIELD_NOTES_UPDATE_VERSION_URL = "https://www.fieldnotes-publisher.example/wildlife-shutter-guide/field-notes-app-update-intern"
const val FIELD_NOTES_DOWNLOAD_URL = "https://www.fieldnotes-publisher.example/app-download.php?app=field-notes"

// Fragt die Versionsdatei ab. Null bei Fehlern waehrend der Abfrage oder wenn nicht neuer.
suspend fun fetchNewerAppVersion(localVersion: String): String? = withContext(Dispatchers.IO) {
    val connection = (URL(System.getProperty("fieldnotes.update.url", FIELD_NOTES_UPDATE_VERSION_URL)).openConnection() as? HttpURLConnection)
        ?: return@withContext null
    try {
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.requestMethod = "GET"
        connection.useCaches = false
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
        // Only the first line counts, and it is cut to 128 characters before matching.
        val firstLine = connection.inputStream.bufferedReader().use { it.readLine()?.take(128) }
        // Accepts two or three numeric parts after the prefix, such as
        // "UNTAMED_APP_VERSION:1.4.2", with only trailing whitespace allowed. Anything else gives
        // null.
        val match = firstLine?.let { Regex("""\AUNTAMED_APP_VERSION:([0-9]+(?:\.[0-9]+){1,2})\s*\z""").matchEntire(it) } ?: return@withContext null
        val remoteVersion = match.groupValues.getOrNull(1) ?: return@withContext null
        if (isNewerAppVersion(remoteVersion, localVersion)) remoteVersion else null
    } catch (e: Exception) {
        null
    } finally {
        // Runs on every path, including the early returns.
        connection.disconnect()
    }
}

// true, wenn remote neuer ist als local; fehlende Stellen zaehlen als 0 (1.2.0 > 1.1.9, 1.1.0 == 1.1).
fun isNewerAppVersion(remote: String, local: String): Boolean {
    // Non-numeric parts count as 0.
    val remoteParts = remote.split(".").map { it.toIntOrNull() ?: 0 }
    val localParts = local.split(".").map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(remoteParts.size, localParts.size)) {
        val r = remoteParts.getOrElse(i) { 0 }
        val l = localParts.getOrElse(i) { 0 }
        // The first differing part decides, compared as numbers: 1.10 is newer than 1.9 because 10
        // > 9.
        if (r != l) return r > l
    }
    return false
}
