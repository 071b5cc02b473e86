/*
 * Exposes one app-wide object whose only member is a plain monitor object.
 */
package de.lanveria.fieldnotes

object FieldNotesData {
    val lock = Any()
}
