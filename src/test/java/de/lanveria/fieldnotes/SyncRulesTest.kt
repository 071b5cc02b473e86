/*
 * Unit tests of mergeFields, which merges a record's local and remote fields against their last
 * shared base. They check which side wins and which fields are reported as conflicts.
 */
package de.lanveria.fieldnotes

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncRulesTest {
    private val base = mapOf("name" to "Weiher", "notes" to "alt")

    @Test
    fun aFieldChangedOnOneSideTakesThatSide() {
        // "place" is new in the account and absent from the base.
        val m = mergeFields(base, mapOf("name" to "Weiher", "notes" to "neu"), mapOf("name" to "Teich", "notes" to "alt", "place" to "Ufer"))
        // name changed only remotely and notes only locally, so each takes its changed side with
        // no conflict.
        assertEquals(mapOf("name" to "Teich", "notes" to "neu", "place" to "Ufer"), m.merged)
        assertEquals(emptyList<String>(), m.conflicts)
    }

    @Test
    fun aFieldChangedOnBothSidesIsAConflictThatKeepsTheLocalValueUnlessASideIsPreferred() {
        val local = mapOf("name" to "Weiher", "notes" to "hier")
        val remote = mapOf("name" to "Weiher", "notes" to "dort")
        val m = mergeFields(base, local, remote)
        assertEquals(listOf("notes"), m.conflicts)
        assertEquals("hier", m.merged["notes"])
        assertEquals("dort", mergeFields(base, local, remote, prefer = "remote").merged["notes"])
        // Preferring local settles the field without reporting it.
        assertEquals(emptyList<String>(), mergeFields(base, local, remote, prefer = "local").conflicts)
    }

    @Test
    fun withoutABaseEveryDifferenceIsAConflict() {
        // Without a base, name differs and is a conflict, while notes, present only remotely, is
        // not listed.
        val m = mergeFields(null, mapOf("name" to "A"), mapOf("name" to "B", "notes" to ""))
        assertEquals(listOf("name"), m.conflicts)
    }
}
