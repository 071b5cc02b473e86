package de.lanveria.fieldnotes

/** Ergebnis einer Zusammenführung: zusammengeführte Werte und Konflikt-Hinweise */
class Merge(val merged: Map<String, String>, val conflicts: List<String>)
