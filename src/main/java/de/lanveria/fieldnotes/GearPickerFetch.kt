package de.lanveria.fieldnotes

/**
 * Same behaviour as GearOverviewFetch; both overwrite the shared gear cache.
 */
internal class GearPickerFetch(
    private val loader: GearLoader,
) {
    /** Fetches fresh gear and refreshes the cache. */
    suspend fun execute(): List<GearItem> = loader.fetch()
}
