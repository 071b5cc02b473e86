/*
 * Suspending task that deletes the account in the repository using the given password.
 */
package de.lanveria.fieldnotes

class DeleteAccountTask(
    private val repository: AccountRepository,
    private val password: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.deleteAccount(password)
    }
}
