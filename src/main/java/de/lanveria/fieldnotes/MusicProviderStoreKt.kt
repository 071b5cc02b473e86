@file:JvmName("MusicProviderStoreKt")

package de.lanveria.fieldnotes

import android.net.Uri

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
