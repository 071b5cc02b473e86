package de.lanveria.fieldnotes

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import android.net.Uri

/** Gespeicherte Musikanbieter (Name und Link), als JSON-Datei abgelegt. */
class MusicProviderStore(c: Context) {
    private val file = File(c.applicationContext.filesDir, "fieldnotes_music_providers.json")

    /**
     * Any read or parse failure, including one malformed entry, yields an empty list. With strict,
     * as add and remove read, it is thrown, so no write replaces a file that could not be read.
     */
    fun all(strict: Boolean = false): List<Pair<String, String>> = runCatching {
        if (!file.exists()) return@runCatching emptyList<Pair<String, String>>()
        val a = JSONArray(file.readText())
        (0 until a.length()).map { val o = a.getJSONObject(it); o.getString("name") to o.getString("url") }
    }.getOrElse { if (strict) throw it else emptyList() }

    fun add(name: String, url: String) {
        // Replaces an entry whose name matches ignoring case; the new pair goes last.
        write((all(strict = true).filterNot { it.first.equals(name, true) } + (name to url)))
    }
    /**
     * Removal matches the name exactly, so case must agree.
     */
    fun remove(name: String) = write(all(strict = true).filter { it.first != name })

    private fun write(list: List<Pair<String, String>>) {
        val a = JSONArray().apply { list.forEach { (n, u) -> put(JSONObject().put("name", n).put("url", u)) } }
        // Written to a .tmp sibling first, then renamed over the file.
        File(file.parentFile, file.name + ".tmp").also { it.writeText(a.toString()); it.renameTo(file) }
    }

    /** Anbieter-Name passend zu einem Link (gleicher Host oder Subdomain), sonst null */
    fun matchByLink(link: String): String? {
        val host = hostOf(link) ?: return null
        return all().firstOrNull { (_, u) ->
            hostOf(u)?.let { it == host || host.endsWith(".$it") || it.endsWith(".$host") } == true
        }?.first
    }
}

fun hostOf(url: String): String? = runCatching {
    Uri.parse(url).host?.lowercase()?.removePrefix("www.")
}.getOrNull()?.takeIf { it.isNotBlank() }

/** Link normalisieren: nackte Domain bekommt https://; null bei offensichtlicher Tippfehl-Adresse */
fun normalizeLink(input: String): String? {
    val u = input.trim()
    if (u.isEmpty() || u.contains(' ')) return null
    val full = if (u.startsWith("http://") || u.startsWith("https://")) u else "https://$u"
    val host = hostOf(full) ?: return null
    // Hosts without a dot are rejected.
    return if (host.contains('.')) full else null
}
