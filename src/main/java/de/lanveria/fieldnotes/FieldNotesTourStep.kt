package de.lanveria.fieldnotes

/** Ein Schritt der Einführung; target ist das markierte Element, ohne target steht der Text mittig. */
data class FieldNotesTourStep(
    val title: String,
    val text: String,
    val target: String? = null,
    val openDrawer: Boolean = false,
    val finalStep: Boolean = false,
)
