/*
 * Exception for account service failures, carrying an optional status code.
 */
package de.lanveria.fieldnotes

open class AccountServiceException(
    message: String,
    val statusCode: Int? = null
) : Exception(message)
