/*
 * Auth failure that loadYtSection routes to onAuthError instead of a section.
 */
package de.lanveria.fieldnotes

class YtAuthException(message: String) : Exception(message)
