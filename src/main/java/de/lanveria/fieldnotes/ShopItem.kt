/*
 * Holds one shopping list row, with the quantity kept as a String.
 */
package de.lanveria.fieldnotes

data class ShopItem(val name: String, val qty: String, val done: Boolean)
