/*
 * Gear record whose version and JSON payload text are passed back when saving.
 */
package de.lanveria.fieldnotes

data class GearItem(
    val type: String,
    val id: String,
    val name: String,
    val detail: String,
    val version: Int = 0,
    val payload: String = "{}",
)
