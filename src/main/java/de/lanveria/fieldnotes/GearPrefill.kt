package de.lanveria.fieldnotes

/**
 * Pre-fill values for creating a new gear item.
 *
 * @property type     gear type to pre-select.
 * @property name     value for the name field.
 * @property extra    further field pre-fills, keyed by field name.
 */
data class GearPrefill(
    val type: String,
    val name: String,
    val extra: Map<String, String> = emptyMap(),
)
