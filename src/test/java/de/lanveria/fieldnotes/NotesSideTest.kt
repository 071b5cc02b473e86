/*
 * UI tests for the notes side of the app: spots, search, tasks with repetition, appointments with
 * reminders, shopping lists, orders with linked bookings, shared text, life projects, sightings
 * and dictation. Most tests act through AppTest's helpers and then check the matching store. Some
 * prepare system state first, such as permissions, a recognition service or a received reminder.
 * The tick helper finds a checkbox through its sibling title in the unmerged tree, because the
 * checkbox and its text are separate nodes there.
 */
package de.lanveria.fieldnotes

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotesSideTest : AppTest() {
    private fun tick(title: String) {
        rule.onNode(isToggleable() and hasAnySibling(hasText(title)), useUnmergedTree = true).performClick()
        rule.waitForIdle()
    }

    @Test
    fun spotsAreAddedEditedAndDeletedAndANamelessSpotIsRefused() {
        launch()
        menu("Spots")
        click("+  Spot hinzufügen")
        // A spot without a name is refused with a message.
        click("Speichern")
        shows("Bitte einen Namen eingeben.")
        type("Wie nennst du diesen Platz?", "Weiher")
        click("Speichern")
        click("+  Spot hinzufügen")
        type("Wie nennst du diesen Platz?", "Wiese")
        click("Speichern")
        click("Weiher")
        type("Wie nennst du diesen Platz?", "Weiher Nord")
        click("Speichern")
        // Compared as a set so that the order of the list does not matter.
        assertEquals(setOf("Weiher Nord", "Wiese"), SpotStore(ctx).readAll().map { it.name }.toSet())
        click("Wiese")
        click("Spot löschen")
        click("Löschen")
        assertEquals(listOf("Weiher Nord"), SpotStore(ctx).readAll().map { it.name })
        gone("Wiese")
    }

    @Test
    fun aSpotsPlaceIsFoundBySearchAndMyLocationGetsTheNearestPlacesName() {
        launch()
        menu("Spots")
        click("+  Spot hinzufügen")
        type("Wie nennst du diesen Platz?", "Ufer")
        type("Ort suchen", "Aasee Münster")
        click("Suchen")
        click("Aasee, Münster", substring = true)
        click("Speichern")
        val spot = SpotStore(ctx).readAll().single()
        // Picking the search hit stores the full place name and its coordinates on the spot.
        assertEquals(Triple("Aasee, Münster, Nordrhein-Westfalen, Deutschland", 51.952, 7.603), Triple(spot.place, spot.lat, spot.lon))
        // The position is set only after the first spot is saved, so it affects just the "Mein
        // Standort" lookup.
        locatedAt(51.9625, 7.6256)
        click("+  Spot hinzufügen")
        click("Mein Standort")
        shows("Stadtpark, Münster, Nordrhein-Westfalen, Deutschland")
    }

    @Test
    fun aSearchHitOnTheStartPageOpensTheSpot() {
        SpotStore(ctx).save(null, "Eisvogelufer", "Brutröhre am Hang", ProtectionLevel.PROTECTED, false)
        // The note text does not contain "eisvogel", so the lowercase search must find exactly the
        // one spot.
        EntryStore(ctx).save(null, EntryKind.NOTE, "Einkauf", "Akku")
        launch()
        type("Suchen", "eisvogel")
        shows("1 Treffer")
        click("Eisvogelufer")
        shows("Spot bearbeiten")
    }

    @Test
    fun tasksNeedATitleAreTickedIntoTheArchiveAndReopenedFromIt() {
        launch()
        menu("Aufgaben")
        click("＋ Neue Aufgabe")
        click("Speichern")
        shows("Bitte einen Titel eingeben.")
        type("Titel", "Akku laden")
        click("Speichern")
        click("＋ Neue Aufgabe")
        type("Titel", "Karten sichern")
        click("Speichern")
        tick("Akku laden")
        assertTrue(EntryStore(ctx).readAll().first { it.title == "Akku laden" }.done)
        menu("Archiv")
        // Clicking the task in the archive reopens it.
        click("Akku laden")
        assertFalse(EntryStore(ctx).readAll().first { it.title == "Akku laden" }.done)
    }

    @Test
    fun tickingARepeatingTaskMovesItsDueDateInsteadOfClosingIt() {
        val today = LocalDate.now()
        // A weekly task due today.
        EntryStore(ctx).save(null, EntryKind.TASK, "Akkus laden", "", due = today.toString(), repeat = "weekly")
        launch()
        menu("Aufgaben")
        tick("Akkus laden")
        val task = EntryStore(ctx).readAll().single()
        assertFalse(task.done)
        // Ticking it leaves it open and moves the due date seven days ahead.
        assertEquals(today.plusDays(7).toString(), task.due)
    }

    @Test
    fun anAppointmentSetsItsRemindersAndDeletingItCancelsThem() {
        val day = LocalDate.now().plusDays(3)
        // The notification permission is granted so that reminders can be scheduled.
        shadowOf(ctx as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        launch()
        menu("Termine")
        click("＋ Neuer Termin")
        type("Titel", "Zahnarzt")
        type("TT", "%02d".format(day.dayOfMonth))
        type("MM", "%02d".format(day.monthValue))
        type("JJJJ", day.year.toString())
        type("Std", "9")
        // The toggle's index is the position of the 60-minute entry in reminderChoices. This
        // assumes the toggleables on the screen follow that order.
        rule.onAllNodes(isToggleable(), useUnmergedTree = true)[reminderChoices.indexOfFirst { it.first == 60 }].performClick()
        click("Speichern")
        val alarms = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(1, alarms.scheduledAlarms.size)
        shows("Zahnarzt")
        click("Zahnarzt")
        click("Termin löschen")
        click("Löschen")
        // Deleting the appointment cancels its alarm as well.
        assertEquals(0, alarms.scheduledAlarms.size)
        assertTrue(AppointmentStore(ctx).all().isEmpty())
    }

    @Test
    fun tappingAReminderOpensItsAppointment() {
        val appt = AppointmentStore(ctx).newAppt().copy(title = "Tierarzt", date = LocalDate.now().plusDays(1).toString(), time = "10:00")
        AppointmentStore(ctx).put(appt)
        // Calls the receiver directly with the extras it reads, and it posts exactly one
        // notification.
        ReminderReceiver().onReceive(ctx, Intent().putExtra("id", appt.id).putExtra("title", appt.title).putExtra("when", "${appt.date} 10:00"))
        val notification = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // Launching with the notification's saved intent must open the appointment in its edit
        // form.
        launch(intent = shadowOf(notification.contentIntent).savedIntent)
        rule.onNode(hasText("Tierarzt") and androidx.compose.ui.test.hasSetTextAction()).assertExists()
    }

    @Test
    fun aCopiedShoppingListHasEveryItemOpenAgain() {
        val store = ShoppingStore(ctx)
        store.put(store.newList().copy(title = "Wocheneinkauf", items = listOf(ShopItem("Milch", "2", true), ShopItem("Brot", "1", true))))
        launch()
        menu("Einkauf")
        click("Kopieren")
        val lists = store.all()
        assertEquals(2, lists.size)
        // The copy is the last list, and all of its items are open again, even though both
        // originals were done.
        assertTrue(lists.last().items.map { it.name } == listOf("Milch", "Brot") && lists.last().items.none { it.done })
    }

    @Test
    fun aSavedOrderBooksItsPriceAndDeletingItRemovesTheBooking() {
        val creator = CreatorStore(ctx)
        repeat(2) { creator.putProject(creator.newProject()) }
        launch()
        menu("Bestellungen")
        click("＋ Neue Bestellung")
        type("Produkt", "Stativ")
        type("Preis", "89,90")
        click("Bestellt")
        // Two untitled projects: the second chip links the second one.
        click("Ohne Titel (2)")
        click("Speichern")
        val order = RecordStore(ctx).all().single()
        assertEquals(creator.projects()[1].id, order.projectId)
        // The order's price is booked under the id "order-" plus the order's id: 89,90 € becomes
        // 8990 cents.
        assertEquals(8990L, FinanceStore(ctx).all().single { it.id == "order-${order.id}" }.cents)
        click("Stativ")
        click("Eintrag löschen")
        click("Löschen")
        // Deleting the order removes that booking.
        assertTrue(FinanceStore(ctx).all().none { it.id == "order-${order.id}" })
    }

    @Test
    fun sharedTextOpensANewMusicRecordWithTitleAndLink() {
        // The subject becomes the title and the text becomes the link of a new record.
        launch(intent = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Morning Dew").putExtra(Intent.EXTRA_TEXT, "https://example.org/track/42"))
        shows("Neuer Eintrag")
        rule.onNode(hasText("Morning Dew") and androidx.compose.ui.test.hasSetTextAction()).assertExists()
        rule.onNode(hasText("https://example.org/track/42") and androidx.compose.ui.test.hasSetTextAction()).assertExists()
    }

    @Test
    fun lifeProjectsAreAddedAndDeleted() {
        launch()
        click("Renovieren, Bauen …")
        click("＋ Neues Projekt")
        type("Titel", "Gartenhaus")
        click("Speichern")
        assertEquals(listOf("Gartenhaus"), LifeProjectStore(ctx).all().map { it.title })
        click("Gartenhaus")
        click("Projekt löschen")
        click("Löschen")
        assertTrue(LifeProjectStore(ctx).all().isEmpty())
    }

    @Test
    fun aProtectedSpeciesSightedAtASpotLocksTheSpot() {
        // save returns the stored spot, whose id is checked later.
        val spot = SpotStore(ctx).save(null, "Bachufer", "", ProtectionLevel.NORMAL, false)
        launch()
        menu("Sichtungen")
        click("＋ Neue Sichtung")
        type("z.B. Rotkehlchen, Buchfink …", "Eisvogel")
        click("Spot: Bachufer")
        click("Speichern")
        assertEquals("Eisvogel", SightingStore(ctx).all().single().species)
        // A protected species sighted there sets the spot to LOCKED.
        assertEquals(ProtectionLevel.LOCKED, SpotStore(ctx).readAll().single { it.id == spot.id }.level)
        assertNotNull(SightingStore(ctx).all().single().spotId)
    }

    @Test
    fun dictationSpeaksIntoTheFieldItSitsIn() {
        shadowOf(ctx as android.app.Application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Registers a service with the recognition interface so that the package manager reports
        // speech recognition as available.
        val service = android.content.ComponentName("de.example.speech", "de.example.speech.Recognizer")
        shadowOf(ctx.packageManager).addServiceIfNotPresent(service)
        shadowOf(ctx.packageManager).addIntentFilterForService(service, android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE))
        launch()
        menu("Notizen")
        click("＋ Neue Notiz")
        click("🎙")
        val results = android.os.Bundle().apply {
            putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Reh am Waldrand"))
        }
        // Feeds a result to the recognizer the app created last.
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        rule.waitForIdle()
        // The recognized words must land in the note field where the microphone button sits.
        rule.onNode(hasText("Reh am Waldrand") and androidx.compose.ui.test.hasSetTextAction()).assertExists()
    }
}
