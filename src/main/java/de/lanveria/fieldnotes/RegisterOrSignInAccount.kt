/*
 * Suspending step that reads the form states when it is invoked, not when it is built, and then
 * either registers a new account or signs in, depending on registering. Any failure from the
 * repository propagates to the caller.
 */
package de.lanveria.fieldnotes

import androidx.compose.runtime.MutableState

class RegisterOrSignInAccount(
    private val repository: AccountRepository,
    private val registering: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
) : suspend () -> FieldNotesAccount {
    override suspend fun invoke(): FieldNotesAccount =
        if (registering.value) {
            repository.register(
                email.value,
                password.value,
                name.value,
                location.value,
            )
        } else {
            // Sign-in uses only email and password, so name and location are ignored in this mode.
            repository.signIn(
                email.value,
                password.value,
            )
        }
}
