package de.lanveria.fieldnotes

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager

private suspend fun savePasswordToManager(
    context: Context,
    setup: PendingSetup,
    pmInfo: MutableState<String?>,
) {
    try {
        val cm = CredentialManager.create(context)
        cm.createCredential(context, CreatePasswordRequest("UN Field Notes", setup.phraseText))
        pmInfo.value = "Im Passwortmanager gespeichert."
    } catch (_: Exception) {
        pmInfo.value = "Der Passwortmanager hat nicht gespeichert. Schreibe die Phrase bitte auf Papier auf."
    }
}
