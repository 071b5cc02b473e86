package de.lanveria.fieldnotes

/**
 * Value holder; equality and hashing use both emoji and name.
 */
internal data class FoodItem(val emoji: String, val name: String)
