package de.lanveria.fieldnotes

/** Geschützte Art mit ihrem Schutzgrad. */
data class ProtectedSpecies(val name: String, val grade: String)
