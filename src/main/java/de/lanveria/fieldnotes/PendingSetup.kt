package de.lanveria.fieldnotes

/**
 * Ausstehendes Setup: `dataKey` ist der Inhaltsschlüssel, `phraseText` der
 * zugehörige Klartext.
 */
class PendingSetup(val dataKey: ByteArray, val phraseText: String)
