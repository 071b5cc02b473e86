/*
 * Creates or updates gear on the IO dispatcher, then asks the caller to refresh; on failure it
 * clears busy and posts a message to shared error state.
 */
package de.lanveria.fieldnotes

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class GearSaveFlow(
    private val onDone: (refresh: Boolean) -> Unit,
    private val item: GearItem?,
    private val loader: GearLoader,
    private val type: String,
    private val payload: JSONObject,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    /** Creates or updates the gear item, then reports completion via [onDone]. */
    suspend fun execute() {
        try {
            withContext(Dispatchers.IO) {
                // No existing item means create with a new random id; type is only used then,
                // since update takes the item's own type.
                if (item == null) {
                    loader.create(type, payload)
                } else {
                    loader.update(item, payload)
                }
            }
            onDone(true)
        } catch (exception: Exception) {
            // Busy is cleared only here; the success path leaves it set.
            busy.value = false
            // 409: the item was changed elsewhere since it was loaded
            val message = when {
                exception is AccountServiceException && exception.statusCode == 409 ->
                    "Das Gerät wurde zwischenzeitlich anderswo geändert. " +
                        "Bitte zurückgehen und neu laden."
                else -> exception.message ?: "Speichern fehlgeschlagen."
            }
            error.value = message
        }
    }
}
