/*
 * Deletes a gear item on the IO dispatcher and asks the caller to refresh; failures become shared
 * error text.
 */
package de.lanveria.fieldnotes

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GearDeleteFlow(
    private val onDone: (refresh: Boolean) -> Unit,
    private val loader: GearLoader,
    private val item: GearItem,
    private val error: MutableState<String>,
) {
    /** Marks the item as deleted, then reports completion via [onDone]. */
    suspend fun execute() {
        try {
            withContext(Dispatchers.IO) { loader.delete(item) }
            onDone(true)
        } catch (exception: Exception) {
            // A refusal from the loader's ownership check lands here too; exceptions without a
            // message get the fallback text.
            error.value = exception.message ?: "Löschen fehlgeschlagen."
        }
    }
}
