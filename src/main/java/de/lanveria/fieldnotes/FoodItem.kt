/*
 * Holds a food entry as an emoji paired with its display name.
 */
package de.lanveria.fieldnotes

data class FoodItem(val emoji: String, val name: String)
