package de.lanveria.fieldnotes

/**
 * Calls loader.fetch on the caller's dispatcher; no switch to IO here.
 */
internal class GearOverviewFetch(
    private val loader: GearLoader,
) {
    /** Fetches gear and refreshes the cache. */
    suspend fun execute(): List<GearItem> = loader.fetch()
}
