/*
 * Drives the account and sync features through MainActivity's screens and checks the results
 * against the account's stored rows, read through AccountRepository. Each test either registers on
 * the settings page or registers directly and sets the sync mode, and only then launches the app,
 * so the first round at start already has something to do. Sync rounds run on real threads off the
 * main thread, so tests poll with waitFor and move the test clock a minute ahead to start the next
 * AutoSync round. Conflicts come from writing the account's record with putRecord or saveGear
 * while the phone's store is changed too, so the two sides differ.
 */
package de.lanveria.fieldnotes

import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement

class AccountTest : AppTest() {
    /**
     * A random address per test, so each registration creates a new account and never collides
     * with one an earlier test left behind.
     */
    private val email = "${UUID.randomUUID()}@example.org"
    /**
     * A getter, so each use builds a new repository over the current context.
     */
    private val repo get() = AccountRepository(ctx)

    /**
     * Keys the account's rows as "type:id", for example "spot:<uuid>"; if two rows share a key,
     * associateBy keeps the last one.
     */
    private fun rows() = repo.listRecordRows().associateBy { "${it.getString("record_type")}:${it.getString("record_id")}" }

    /** Waits until the account holds what [check] wants (the sync runs off the main thread). */
    private fun awaitAccount(check: () -> Boolean) = assertTrue(waitFor { check() })

    /** Lets a minute pass: AutoSync syncs once a minute while the app is open. */
    private fun nextSync() {
        // 61 seconds is just over the minute, so the next round is already due when the clock has
        // moved.
        rule.mainClock.advanceTimeBy(61_000)
        rule.waitForIdle()
    }

    /** Lets further minutes pass until [text] shows: the round it waits for runs off the main thread. */
    private fun syncShows(text: String) =
        assertTrue(waitFor { nextSync(); rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() })

    /** Registers Mara on the settings page, as a user does. */
    private fun registerInSettings() {
        menu("Einstellungen")
        click("Registrieren")
        type("E-Mail-Adresse", email)
        type("Passwort", "geheim123")
        type("Benutzername", "Mara")
        click("Konto anlegen")
    }

    @Test
    fun registerSignOutRefuseAWrongPasswordSignInAndDeleteTheAccount() {
        launch()
        registerInSettings()
        shows("Angemeldet als Mara")
        click("Nur auf diesem Handy")
        click("Abmelden")
        type("E-Mail-Adresse", email)
        type("Passwort", "falsch")
        click("Jetzt anmelden")
        shows("E-Mail-Adresse oder Passwort ist falsch.")
        type("Passwort", "geheim123")
        click("Jetzt anmelden")
        shows("Angemeldet als Mara")
        // Deleting the account needs the password; afterwards the app is back at the first start's
        // mode choice, the session is gone, and signing in with the old credentials fails.
        type("Passwort zum Löschen des Kontos", "geheim123")
        click("Konto löschen")
        click("Löschen")
        shows("Notizen wählen")
        assertFalse(repo.hasSession())
        assertTrue(runCatching { repo.signIn(email, "geheim123") }.isFailure)
    }

    @Test
    fun aSpotSavedAfterConnectingGoesToTheAccountAtOnce() {
        // Set before launch so that "Mein Standort" finds a last known position and the spot gets
        // coordinates.
        locatedAt(51.9625, 7.6256)
        launch()
        registerInSettings()
        click("Verbinden")
        shows("Abgleich ist an")
        menu("Spots")
        click("+  Spot hinzufügen")
        type("Wie nennst du diesen Platz?", "Weiher")
        click("Mein Standort")
        click("Speichern")
        val spot = SpotStore(ctx).readAll().single()
        awaitAccount { "spot:${spot.id}" in rows() }
    }

    @Test
    fun aSpotAndASightingGoUpToTheAccountAndComeBackDownOnANewPhone() {
        // The account and the sync choice exist before launch, so the round that runs at start
        // uploads the spot and the sighting.
        repo.register(email, "geheim123", "Mara", "")
        FieldNotesSync.setMode(ctx, true)
        val spot = SpotStore(ctx).save(null, "Weiher", "Schilf", ProtectionLevel.NORMAL, false, 51.5, 10.4)
        val sighting = SightingStore(ctx).newSighting().copy(species = "Graureiher", spotId = spot.id)
        SightingStore(ctx).put(sighting)
        launch()
        awaitAccount { rows().keys.containsAll(listOf("spot:${spot.id}", "sighting:${sighting.id}")) }
        assertEquals("Weiher", rows().getValue("spot:${spot.id}").getJSONObject("payload").getString("name"))

        // A new phone: nothing local but the session and the sync choice.
        listOf("fieldnotes_spots.json", "fieldnotes_sightings.json", "fieldnotes_sync_state.json").forEach { File(ctx.filesDir, it).delete() }
        FieldNotesSync.adoptAccount(ctx)
        // A sighting at a spot that comes in with it may wait for the next round, a minute later.
        assertTrue(waitFor { nextSync(); SpotStore(ctx).readAll().isNotEmpty() && SightingStore(ctx).all().isNotEmpty() })
        assertEquals("Weiher", SpotStore(ctx).readAll().single().name)
        assertEquals("Graureiher", SightingStore(ctx).all().single().species)
    }

    /** Signed in with sync on, the app started, and a spot that the first sync took into the account. */
    private fun syncedSpot(): Spot {
        repo.register(email, "geheim123", "Mara", "")
        FieldNotesSync.setMode(ctx, true)
        val spot = SpotStore(ctx).save(null, "Weiher", "", ProtectionLevel.NORMAL, false, 51.5, 10.4)
        launch()
        awaitAccount { "spot:${spot.id}" in rows() }
        return spot
    }

    /**
     * Renames the synced "Weiher" to "Weiher West" in the account, at the version it has there,
     * and to "Weiher Ost" on the phone, so the next round sees both sides changed differently. The
     * payload is copied through its string first, so the row read here stays unchanged. Returns
     * the phone's name and the account's name once the conflict is resolved and both match.
     */
    private fun conflictOver(keep: String): Pair<String, String> {
        val spot = syncedSpot()
        val remote = rows().getValue("spot:${spot.id}")
        repo.putRecord("spot", spot.id, remote.getInt("version"), JSONObject(remote.getJSONObject("payload").toString()).put("name", "Weiher West"))
        SpotStore(ctx).save(SpotStore(ctx).readAll().single(), "Weiher Ost", "", ProtectionLevel.NORMAL, false, 51.5, 10.4)
        syncShows("Anschauen")
        click("Anschauen")
        shows("Verschieden geändert · ", substring = true)
        click(keep)
        // Waits until no conflict is left and the account holds the same name as the phone.
        awaitAccount { FieldNotesSync.state(ctx).conflicts.isEmpty() && rows().getValue("spot:${spot.id}").getJSONObject("payload").getString("name") == SpotStore(ctx).readAll().single().name }
        return SpotStore(ctx).readAll().single().name to rows().getValue("spot:${spot.id}").getJSONObject("payload").getString("name")
    }

    @Test
    fun aConflictKeptOnThePhoneGoesToTheAccount() {
        assertEquals("Weiher Ost" to "Weiher Ost", conflictOver("Handy behalten"))
    }

    @Test
    fun aConflictTakenFromTheAccountReplacesThePhonesVersion() {
        assertEquals("Weiher West" to "Weiher West", conflictOver("Konto übernehmen"))
    }

    @Test
    fun resetNotesClearsTheNotesSide() {
        // No account is involved here: resetting only has to empty the local spot and entry
        // stores.
        SpotStore(ctx).save(null, "Weiher", "", ProtectionLevel.NORMAL, false)
        EntryStore(ctx).save(null, EntryKind.NOTE, "Notiz", "")
        launch()
        menu("Einstellungen")
        click("Notizen zurücksetzen")
        click("Löschen")
        assertTrue(SpotStore(ctx).readAll().isEmpty() && EntryStore(ctx).readAll().isEmpty())
    }

    /** The accessory form's second field is its name ("Bezeichnung"). */
    private fun typeName(text: String) {
        // Index 1 picks the form's second text field.
        rule.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[1].performTextReplacement(text)
        rule.waitForIdle()
    }

    /**
     * single fails unless the account holds exactly one accessory row.
     */
    private fun accessory() = rows().values.single { it.getString("record_type") == "accessory" }

    @Test
    fun gearIsAddedEditedAndDeletedAndAChangeMadeElsewhereMeanwhileIsReported() {
        repo.register(email, "geheim123", "Mara", "")
        // Sync is off, yet the gear saves below still reach the account, as the awaits check.
        FieldNotesSync.setMode(ctx, false)
        launch()
        menu("Meine Ausrüstung")
        // Waits for three empty lists; the third list's "＋ Neu" opens the accessory form.
        assertTrue(waitFor { rule.onAllNodes(hasText("Keine Einträge.")).fetchSemanticsNodes().size == 3 })
        rule.onAllNodes(hasText("＋ Neu"))[2].performClick()
        shows("Bezeichnung")
        typeName("ND-Filter 64")
        click("Speichern")
        // The list is back when the own item's hint shows (the editor's field holds the name too).
        shows("Von Field Notes angelegt · antippen zum Ändern")
        click("ND-Filter 64")
        typeName("ND-Filter 1000")
        click("Speichern")
        awaitAccount { accessory().getJSONObject("payload").getString("name") == "ND-Filter 1000" }
        shows("Von Field Notes angelegt · antippen zum Ändern")

        click("ND-Filter 1000")
        val row = accessory()
        // Saving in the account raises the row's version, so the editor's later save, based on the
        // older version, is refused with the "changed elsewhere" message.
        repo.saveGear("accessory", row.getString("record_id"), row.getInt("version"), row.getJSONObject("payload").put("name", "Graufilter"))
        typeName("ND-Filter 8")
        click("Speichern")
        shows("Das Gerät wurde zwischenzeitlich anderswo geändert.", substring = true)
        // Leaving and reopening the gear page reloads the list, which now shows the account's name
        // "Graufilter".
        click("‹ Zurück")
        menu("Start")
        menu("Meine Ausrüstung")
        click("Graufilter")
        click("Gerät löschen")
        click("Löschen")
        // A deleted accessory stays in the account as a row with its deleted flag set.
        assertTrue(waitFor { accessory().getBoolean("deleted") })
    }

    @Test
    fun anOrderSavedAsDeliveredOpensTheGearFormPrefilled() {
        repo.register(email, "geheim123", "Mara", "")
        FieldNotesSync.setMode(ctx, false)
        launch()
        menu("Bestellungen")
        click("＋ Neue Bestellung")
        type("Produkt", "Sony A7 IV")
        click("Kamera")
        type("Hersteller (zum Beispiel Sony, Canon)", "Sony")
        click("Geliefert")
        click("Speichern")
        // The delivered order opens the camera form with the maker's name taken off the product:
        // "Sony A7 IV" with maker "Sony" gives "A7 IV" and "Sony".
        rule.onNode(hasText("A7 IV") and androidx.compose.ui.test.hasSetTextAction()).assertExists()
        rule.onNode(hasText("Sony") and androidx.compose.ui.test.hasSetTextAction()).assertExists()
        click("Speichern")
        assertTrue(waitFor { rows().values.any { it.getString("record_type") == "camera" } })
        // The order's prefill fills only the form it opened, not the next new item.
        rule.onAllNodes(hasText("＋ Neu"))[1].performClick()
        shows("Neu: Objektiv")
        rule.onNode(hasText("Sony") and androidx.compose.ui.test.hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun savingASpotThatASyncChangedMeanwhileAsksFirst() {
        val spot = SpotStore(ctx).save(null, "Weiher", "", ProtectionLevel.NORMAL, false)
        launch()
        menu("Spots")
        click("Weiher")
        Thread.sleep(5)
        // Writing the spot while its editor is open stands for a sync round; its newer updatedAt
        // makes the save below ask first.
        SpotStore(ctx).put(spot.copy(notes = "vom Konto", updatedAt = System.currentTimeMillis()))
        type("Wie nennst du diesen Platz?", "Weiher Süd")
        click("Speichern")
        shows("Ein anderes Gerät hat den Spot geändert")
        click("Meine Änderung speichern")
        assertEquals("Weiher Süd", SpotStore(ctx).readAll().single().name)
    }

    @Test
    fun aSpotDeletedInTheAccountIsDeletedOnThePhoneAfterAsking() {
        val spot = syncedSpot()
        val row = rows().getValue("spot:${spot.id}")
        // Marks the spot deleted in the account; the phone keeps it until the user agrees.
        repo.putRecord("spot", spot.id, row.getInt("version"), row.getJSONObject("payload"), deleted = true)
        syncShows("Anschauen")
        click("Anschauen")
        shows("Im Konto gelöscht · Spot: Weiher")
        click("Auf dem Handy löschen")
        click("Löschen")
        assertTrue(waitFor { SpotStore(ctx).readAll().isEmpty() })
    }

    @Test
    fun thePhonesEntriesAreTakenIntoAnotherAccountAfterAsking() {
        val spot = syncedSpot()
        // Signing out and registering a second user leaves the phone's entries belonging to the
        // first account.
        repo.signOut()
        repo.register("b-$email", "geheim123", "Ben", "")
        syncShows("Fremdes Konto angemeldet")
        click("Übernehmen")
        awaitAccount { nextSync(); "spot:${spot.id}" in rows() }
    }

    @Test
    fun aSpotOfferedFromTheAccountIsTakenOnlyWhenAccepted() {
        repo.register(email, "geheim123", "Mara", "")
        val id = UUID.randomUUID().toString()
        // Version 0 creates a spot that exists only in the account, with no copy on the phone.
        repo.putRecord("spot", id, 0, JSONObject().put("name", "Hochsitz").put("latitude", 51.6).put("longitude", 10.5))
        FieldNotesSync.setMode(ctx, true)
        launch()
        syncShows("1 Spots aus dem Photo Companion")
        // The offer alone takes nothing into the phone's store.
        assertTrue(SpotStore(ctx).readAll().isEmpty())
        click("Übernehmen")
        assertTrue(waitFor { nextSync(); SpotStore(ctx).readAll().any { it.id == id && it.name == "Hochsitz" } })
    }
}
