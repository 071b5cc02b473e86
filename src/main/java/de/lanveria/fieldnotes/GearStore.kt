/*
 * Turns one JSON record row into a GearItem, returning null for other record types, for deleted
 * rows, and for rows lacking a payload, id or name; gearTypeTitles gives the three type keys
 * German headings.
 */
package de.lanveria.fieldnotes

import org.json.JSONObject

val gearTypeTitles = listOf("camera" to "Kameras", "lens" to "Objektive", "accessory" to "Zubehör")

fun gearFromRow(row: JSONObject): GearItem? {
    if (row.optString("record_type") !in setOf("camera", "lens", "accessory")) return null
    // A row counts as deleted only when deleted_at is present and not JSON null.
    if (!row.isNull("deleted_at") && row.has("deleted_at")) return null
    val payload = row.optJSONObject("payload") ?: return null
    val id = row.optString("record_id").takeIf { it.isNotBlank() } ?: return null
    val manufacturer = payload.optString("manufacturer")
    // The name falls back from displayName to name, then to manufacturer and model joined by a
    // space, skipping blank parts.
    val name = payload.optString("displayName").ifBlank {
        payload.optString("name").ifBlank { listOf(manufacturer, payload.optString("model")).filter(String::isNotBlank).joinToString(" ") }
    }
    if (name.isBlank()) return null
    val detail = if (row.optString("record_type") == "lens") buildList {
        val min = payload.optDouble("minimumFocalLengthMm", Double.NaN); val max = payload.optDouble("maximumFocalLengthMm", Double.NaN)
        // Example: 24 and 70 give "24–70 mm", while 50 and 50 give "50 mm".
        if (!min.isNaN()) add(if (!max.isNaN() && max != min) "${min.toInt()}–${max.toInt()} mm" else "${min.toInt()} mm")
        payload.optDouble("maximumAperture", Double.NaN).takeIf { !it.isNaN() }?.let { add("f/$it") }
    }.joinToString(" · ") else if (row.optString("record_type") == "camera") payload.optString("format") else payload.optString("kind")
    return GearItem(row.optString("record_type"), id, name, detail, row.optInt("version"), payload.toString())
}
