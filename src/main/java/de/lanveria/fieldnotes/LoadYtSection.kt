/*
 * Fetches one report on the IO dispatcher and stores its rows, or an error text, under key d[0];
 * auth failures only call onAuthError.
 */
package de.lanveria.fieldnotes

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadYtSection(
    token: String,
    days: Int,
    d: List<String?>,
    sections: MutableState<Map<String, YtSection>>,
    onAuthError: () -> Unit,
) {
    withContext(Dispatchers.IO) {
        runCatching {
            // A non-numeric d[4] throws here, so it becomes that section's error.
            fetchYtReport(token, days, d[1], d[2]!!, d[3], d[4]?.toInt())
        }
    }.onSuccess { r ->
        sections.value = sections.value + (d[0]!! to YtSection(r, null))
    }.onFailure { e ->
        if (e is YtAuthException) onAuthError()
        else sections.value = sections.value + (d[0]!! to YtSection(null, e.message ?: "unbekannter Fehler"))
    }
}
