/*
 * Module-internal holder for two Double values, lst and bemessung.
 */
package de.lanveria.fieldnotes

internal class YearTax(val lst: Double, val bemessung: Double)
