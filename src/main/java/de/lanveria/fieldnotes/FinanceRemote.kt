package de.lanveria.fieldnotes

/** Die Gegenstelle des verschlüsselten Buchungs-Abgleichs. */
interface FinanceRemote {
    fun push(items: List<SyncItem>)
    fun pull(since: Long): List<SyncItem>
}
