/*
 * Exception subclass that carries nothing but a message string.
 */
package de.lanveria.fieldnotes

class SyncUnavailable(message: String) : Exception(message)
