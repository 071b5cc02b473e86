/*
 * Three kinds of search hit, each carrying its German display title.
 */
package de.lanveria.fieldnotes

enum class HitType(val title: String) { SPOT("Spot"), NOTE("Notiz"), TASK("Aufgabe") }
