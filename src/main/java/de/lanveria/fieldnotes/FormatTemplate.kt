/*
 * Bundles a named format's planning text, recording plan and checklist.
 */
package de.lanveria.fieldnotes

internal data class FormatTemplate(
    val name: String,
    val planung: String,
    val aufnahmeplan: String,
    val checklist: List<String>,
)
