package de.lanveria.fieldnotes

import android.content.Context

import androidx.compose.runtime.MutableState

// Runs a sync right after an in-app data change, then bumps [syncRound] so open screens reload.
internal suspend fun syncAfterChange(context: Context, syncRound: MutableState<Int>) {
    FieldNotesSync.runNow(context)
    // Screens reload only after runNow returns; if it throws, the counter stays.
    syncRound.value++
}
