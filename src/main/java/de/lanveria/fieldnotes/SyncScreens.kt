package de.lanveria.fieldnotes

import android.content.Context
import androidx.compose.runtime.MutableState

/** Runs a sync and informs the UI; a null report means a sync is already running. */
suspend fun runSyncAndReport(
    context: Context,
    onSynced: () -> Unit,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    val report = FieldNotesSync.runNow(context)
    status.value = report?.message ?: "Ein Abgleich läuft bereits, es wird danach noch einmal abgeglichen."
    busy.value = false
    // Incrementing tick changes observed state, so dependents update even if the status text is
    // unchanged.
    tick.value++
    onSynced()
}
