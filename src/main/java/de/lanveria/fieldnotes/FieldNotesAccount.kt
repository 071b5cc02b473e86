package de.lanveria.fieldnotes

/**
 * Holds an account's id, email and username together.
 */
data class FieldNotesAccount(
    val id: String,
    val email: String,
    val username: String
)
