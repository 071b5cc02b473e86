/*
 * Robolectric tests of the app's JSON-file stores, each working in the context's files directory.
 * They cover a spot's save, edit and delete cycle, and how an unparseable spot file differs from a
 * missing one. They check that no store's save or delete overwrites a file it failed to parse, and
 * the shopping list round trip. The tests read and write the store files by their names, so they
 * depend on those file names staying as they are.
 */
package de.lanveria.fieldnotes

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun spotRoundTripKeepsCoordinatesOnlyAsAPairAndQueuesTheDeletion() {
        val store = SpotStore(ctx)
        val a = store.save(null, " Weiher ", "Eisvogel", ProtectionLevel.PROTECTED, false, 51.5, 10.4, "Park")
        // The spot b is given a latitude without a longitude, and the check below expects both to
        // come back null, so the store keeps coordinates only as a full pair.
        val b = store.save(null, "Wiese", "", ProtectionLevel.NORMAL, false, 51.5, null)
        val byId = store.readAll().associateBy { it.id }
        assertEquals("Weiher", byId.getValue(a.id).name)
        assertEquals(51.5 to 10.4, byId.getValue(a.id).lat to byId.getValue(a.id).lon)
        assertEquals(null to null, byId.getValue(b.id).lat to byId.getValue(b.id).lon)

        // Passing the read-back spot as first argument edits it, and the id and creation time must
        // stay those of the first save.
        val edited = store.save(byId.getValue(a.id), "Weiher Nord", "", ProtectionLevel.LOCKED, true)
        assertEquals(a.id to a.createdAt, edited.id to edited.createdAt)
        store.delete(b.id)
        assertEquals(listOf(a.id), store.readAll().map { it.id })
        // Deleting a spot queues two keys in the sync deletion file, one with the spot prefix and
        // one with the spot_protection prefix.
        val queued = File(ctx.filesDir, "fieldnotes_sync_deleted.json").readText()
        assertTrue(queued.contains("spot:${b.id}") && queued.contains("spot_protection:${b.id}"))
    }

    @Test
    fun anUnreadableSpotFileIsToldApartFromAMissingOne() {
        val store = SpotStore(ctx)
        assertTrue(store.readable())
        // An array whose only object lacks an id makes readable() false while readAll still
        // returns an empty list, so only readable() tells this case apart from an empty store.
        File(ctx.filesDir, "fieldnotes_spots.json").writeText("[{\"name\":\"ohne id\"}]")
        assertFalse(store.readable())
        assertTrue(store.readAll().isEmpty())
    }

    @Test
    fun aSaveOrDeleteNeverReplacesAFileThatCouldNotBeRead() {
        // Truncated JSON: the array's closing bracket is missing, so the text cannot be parsed.
        val partlyWritten = "[{\"id\":\"a\",\"title\":\"Alt\"}"
        // Each file name maps to one write through the store that owns that file; some build the
        // new object from a second instance of the same store.
        val writes: Map<String, () -> Unit> = mapOf(
            "fieldnotes_spots.json" to { SpotStore(ctx).save(null, "Weiher", "", ProtectionLevel.NORMAL, false) },
            "fieldnotes_sightings.json" to { SightingStore(ctx).delete("a") },
            "fieldnotes_entries.json" to { EntryStore(ctx).save(null, EntryKind.NOTE, "Notiz", "") },
            "fieldnotes_appointments.json" to { AppointmentStore(ctx).put(AppointmentStore(ctx).newAppt()) },
            "fieldnotes_calendar.json" to { CalendarStore(ctx).delete("a") },
            "fieldnotes_ideas.json" to { CreatorStore(ctx).putIdea(CreatorStore(ctx).newIdea()) },
            "fieldnotes_projects.json" to { CreatorStore(ctx).deleteProject("b") },
            "fieldnotes_life_projects.json" to { LifeProjectStore(ctx).put(LifeProjectStore(ctx).newProject()) },
            "fieldnotes_map_marks.json" to { MapMarkStore(ctx).delete("a") },
            "fieldnotes_music_providers.json" to { MusicProviderStore(ctx).add("Bandcamp", "https://bandcamp.com") },
            "fieldnotes_shopping.json" to { ShoppingStore(ctx).put(ShoppingStore(ctx).newList()) },
            "fieldnotes_records.json" to { RecordStore(ctx).delete("a") },
            "fieldnotes_analytics.json" to { AnalyticsStore(ctx).put(AnalyticsStore(ctx).newEntry()) },
            "fieldnotes_finance.json" to { FinanceStore(ctx).put(FinanceStore(ctx).newBooking("out")) },
        )
        writes.forEach { (name, write) ->
            val file = File(ctx.filesDir, name).apply { writeText(partlyWritten) }
            // The write must throw instead of treating the file as empty, and the file must still
            // hold exactly the broken text afterwards.
            assertTrue(name, runCatching(write).isFailure)
            assertEquals(name, partlyWritten, file.readText())
        }
    }

    @Test
    fun shoppingListsRoundTripWithTheirItems() {
        val store = ShoppingStore(ctx)
        val list = store.newList().copy(title = "Aldi", items = listOf(ShopItem("Milch", "2", true), ShopItem("Brot", "", false)))
        val other = store.newList().copy(title = "dm", type = "other")
        store.put(list)
        store.put(other)
        store.put(list.copy(title = "Aldi Süd"))
        // Expects other ahead of the edited list, and the stored list equal to the copy field for
        // field, so put adds no values of its own.
        assertEquals(listOf(other, list.copy(title = "Aldi Süd")), store.all())
        store.delete(other.id)
        assertEquals(listOf("Aldi Süd"), store.all().map { it.title })
    }
}
