/*
 * Runs the account deletion on the IO dispatcher and reports the outcome to done. The username and
 * mode states are cleared only on success, and before done runs, so the callback already sees the
 * signed-out state.
 */
package de.lanveria.fieldnotes

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteAccountAction(
    private val done: (String?) -> Unit,
    private val repository: AccountRepository,
    private val password: String,
    private val usernameState: MutableState<String?>,
    private val modeState: MutableState<AppMode?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // null means the account was deleted, otherwise it holds the error message
        val message = try {
            withContext(Dispatchers.IO) { DeleteAccountTask(repository, password).invoke() }
            null
        } catch (e: Exception) {
            // Any exception without a message gets a fixed German text, so done never receives
            // null for a failure.
            e.message ?: "Das Konto konnte nicht gelöscht werden."
        }
        if (message == null) {
            usernameState.value = null
            modeState.value = null
        }
        done(message)
    }
}
