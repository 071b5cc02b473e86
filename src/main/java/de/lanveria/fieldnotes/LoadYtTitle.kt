/*
 * Fetches a title on the IO dispatcher and adds it under id to titles; failures leave the map
 * unchanged.
 */
package de.lanveria.fieldnotes

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadYtTitle(id: String, titles: MutableState<Map<String, String>>) {
    val t = withContext(Dispatchers.IO) { runCatching { fetchYtTitle(id) }.getOrNull() }
    if (t != null) titles.value = titles.value + (id to t)
}
