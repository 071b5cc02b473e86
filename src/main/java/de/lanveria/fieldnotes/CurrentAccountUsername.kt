/*
 * Returns the current account's username, or null when currentAccount() returns null.
 */
package de.lanveria.fieldnotes

class CurrentAccountUsername(private val repository: AccountRepository) : suspend () -> String? {
    override suspend fun invoke(): String? = repository.currentAccount()?.username
}
