/*
 * Builds the settings page as a stack of sections, each of which owns its own state. The account
 * section shows a sign-in or registration form while no user name is known, and the signed-in view
 * otherwise. The username state alone chooses between the two: a login success sets it, and a
 * sign-out or a rejected session check clears it. The delete action also receives username and
 * mode. loginScreenSubmit runs a registration or sign-in on the IO dispatcher and ignores presses
 * while one is still running.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Einstellungen: Konto, Abgleich, Zurücksetzen, verschlüsselter Buchungs-Abgleich und Spenden. */
@Composable
fun SettingsScreen(round: Int, mode: MutableState<AppMode?>, onSynced: () -> Unit, onChanged: () -> Unit) {
    Heading("Einstellungen")
    AccountSection(mode, onChanged)
    SyncSettings(round, onSynced)
    ResetDataSettings(onChanged)
    FinanceSyncSettings()
    DonationCard()
}

@Composable
private fun AccountSection(mode: MutableState<AppMode?>, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val repository = remember { AccountRepository(ctx) }
    val scope = rememberCoroutineScope()
    // Starts from the cached name, but only when a session exists and the name is not blank.
    // Otherwise the form shows.
    val username = remember { mutableStateOf(repository.cachedUsername().takeIf { repository.hasSession() && it.isNotBlank() }) }
    // The stored name shows at once; the account's current one replaces it, and an ended session signs out.
    LaunchedEffect(Unit) {
        if (!repository.hasSession()) return@LaunchedEffect
        // Failures other than UnauthorizedException, such as a lost connection, keep the cached
        // name. Only a rejected session switches back to the form.
        runCatching { withContext(Dispatchers.IO) { CurrentAccountUsername(repository)() } }
            .onSuccess { username.value = it }
            .onFailure { if (it is UnauthorizedException) username.value = null }
    }
    Label("Konto")
    val name = username.value
    if (name == null) {
        // These states are remembered only inside this branch. They are forgotten once the
        // signed-in view replaces it, so the form starts empty after a sign-out.
        val registering = remember { mutableStateOf(false) }
        val email = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val userName = remember { mutableStateOf("") }
        val location = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf("") }
        // Switching between signing in and registering clears any old error.
        ChipRow(listOf("Anmelden", "Registrieren"), if (registering.value) "Registrieren" else "Anmelden") {
            registering.value = it == "Registrieren"; error.value = ""
        }
        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            colors = fieldColors(), label = { Text("E-Mail-Adresse") })
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            colors = fieldColors(), label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation())
        // The extra fields show only while registering. Their values are kept when the user
        // switches back and forth.
        if (registering.value) {
            OutlinedTextField(userName.value, { userName.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                colors = fieldColors(), label = { Text("Benutzername") })
            OutlinedTextField(location.value, { location.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                colors = fieldColors(), label = { Text("Ort (optional)") })
        }
        if (error.value.isNotBlank()) Text(error.value, color = errorColor, fontSize = 13.sp)
        PrimaryButton(
            if (busy.value) "Bitte warten …" else if (registering.value) "Konto anlegen" else "Jetzt anmelden",
            LoginSubmitAction(scope, busy, error, { username.value = it.username; onChanged() }, repository,
                registering, email, password, userName, location),
        )
    } else {
        Text("Angemeldet als $name", color = warmWhite, fontSize = 15.sp)
        // Clears username after signing out, which switches straight back to the form, then
        // reports the change.
        SecondaryButton("Abmelden") { repository.signOut(); username.value = null; onChanged() }
        var deletePassword by remember { mutableStateOf("") }
        var deleteError by remember { mutableStateOf<String?>(null) }
        OutlinedTextField(deletePassword, { deletePassword = it }, Modifier.fillMaxWidth(), singleLine = true,
            colors = fieldColors(), label = { Text("Passwort zum Löschen des Kontos") },
            visualTransformation = PasswordVisualTransformation())
        deleteError?.let { Text(it, color = errorColor, fontSize = 13.sp) }
        // The delete runs in a coroutine. A null message both clears the error and signals success
        // through onChanged; any other message is shown as the error.
        DeleteButton("Konto löschen", "Dein Konto und alle Daten dieser App auf diesem Handy werden endgültig gelöscht.") {
            scope.launch {
                DeleteAccountAction({ message -> deleteError = message; if (message == null) onChanged() },
                    repository, deletePassword, username, mode)()
            }
        }
    }
}

/**
 * Runs the registration or sign-in off the main thread; while it runs [busy] is set, a failure
 * leaves its message in [error], a success goes to [onSignedIn].
 */
fun loginScreenSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onSignedIn: (FieldNotesAccount) -> Unit,
    repository: AccountRepository,
    registering: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    name: MutableState<String>,
    location: MutableState<String>,
) {
    // Ignores repeated presses while a request is still running.
    if (busy.value) return
    busy.value = true
    // Removes the previous error before the new attempt starts.
    error.value = ""
    scope.launch {
        try {
            // Only the account call runs on IO. onSignedIn runs afterwards on the scope's own
            // dispatcher.
            val account = withContext(Dispatchers.IO) {
                RegisterOrSignInAccount(repository, registering, email, password, name, location)()
            }
            onSignedIn(account)
        } catch (e: Exception) {
            // A failure without a message falls back to the general sign-in text.
            error.value = e.message ?: "Die Anmeldung ist fehlgeschlagen."
        } finally {
            // Resets busy on success, on failure and on cancellation alike, so the button becomes
            // usable again.
            busy.value = false
        }
    }
}
