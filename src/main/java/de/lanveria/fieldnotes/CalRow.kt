package de.lanveria.fieldnotes

// A calendar row with its dated phases.
data class CalRow(
    val id: String,
    val title: String,
    val source: String,
    val phases: List<Pair<String, String>>,
    val done: Boolean
)
