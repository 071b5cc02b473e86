package de.lanveria.fieldnotes

/** Wie ein Feld einer Aufnahme-Art erfasst wird. */
enum class FieldType { TEXT, LONG, DATE, CHOICE, LIST, BOOL }
