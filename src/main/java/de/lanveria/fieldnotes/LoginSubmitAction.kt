/*
 * Wraps loginScreenSubmit as a plain no-argument callback that takes no suspension. It holds the
 * scope, the busy and error states, the sign-in callback, the repository and the form field
 * states, and passes them on in the same order on each invoke.
 */
package de.lanveria.fieldnotes

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LoginSubmitAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val onSignedIn: (FieldNotesAccount) -> Unit,
    private val repository: AccountRepository,
    private val registering: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        loginScreenSubmit(
            scope, busy, error, onSignedIn, repository,
            registering, email, password, name, location,
        )
    }
}
