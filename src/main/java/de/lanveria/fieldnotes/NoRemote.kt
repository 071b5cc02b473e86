/*
 * FinanceRemote whose push and pull both throw SyncUnavailable, so no server is contacted.
 */
package de.lanveria.fieldnotes

/** Platzhalter, solange die Server-Schnittstelle nicht freigegeben ist */
object NoRemote : FinanceRemote {
    const val AVAILABLE = false
    /**
     * Typed Nothing: push never returns normally.
     */
    override fun push(items: List<SyncItem>): Nothing = throw SyncUnavailable("Die Server-Schnittstelle ist noch nicht freigegeben.")
    override fun pull(since: Long): List<SyncItem> = throw SyncUnavailable("Die Server-Schnittstelle ist noch nicht freigegeben.")
}
