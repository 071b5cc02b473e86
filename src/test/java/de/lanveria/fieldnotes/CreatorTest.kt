/*
 * UI tests for the creator mode, driven through the helpers inherited from AppTest. Each test
 * launches the activity, clicks through German screen texts, and then reads the stored result back
 * through CreatorStore, CalendarStore or AnalyticsStore. The tests cover turning an idea into a
 * project, applying a format template and project dates, ticking publishing checks, converting a
 * calendar plan into a project, entering analytics values, and the update prompt. The date helper
 * and the asserted dates share one day, ten days ahead, so the typed values and the expected ISO
 * strings always agree.
 */
package de.lanveria.fieldnotes

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CreatorTest : AppTest() {
    /**
     * A new CreatorStore is built on every access, so each assertion reads whatever the app has
     * saved up to that point.
     */
    private val store get() = CreatorStore(ctx)
    /**
     * The day is set when the test instance is created and is reused for both typing and checking.
     * Being ten days ahead keeps it a future date.
     */
    private val day = LocalDate.now().plusDays(10)

    /** Types [day] into the [index]-th date field of the screen. */
    private fun date(index: Int) {
        // Each label ("TT", "MM", "JJJJ") matches one text field per date row, and the index picks
        // the row. Day and month are zero-padded, so March 5 is typed as "05" and "03".
        listOf("TT" to "%02d".format(day.dayOfMonth), "MM" to "%02d".format(day.monthValue), "JJJJ" to day.year.toString())
            .forEach { (label, text) -> rule.onAllNodes(hasSetTextAction() and hasText(label))[index].performTextReplacement(text) }
        rule.waitForIdle()
    }

    @Test
    fun anIdeaIsSavedAndBecomesAProjectThatOpens() {
        // Saving with an empty title must show the validation message and must not store an idea.
        launch(AppMode.CREATOR)
        menu("Ideen")
        click("＋ Neue Idee")
        click("Speichern")
        shows("Bitte einen Titel eingeben.")
        type("Titel", "Eisvogel im Winter")
        type("Thema", "Jagd am Bach")
        click("Hoch")
        click("Speichern")
        // "Hoch" was clicked before saving, so the single stored idea has to carry the HIGH
        // priority.
        assertEquals(Priority.HIGH, store.ideas().single().priority)
        click("Eisvogel im Winter")
        click("Daraus ein Videoprojekt machen")
        shows("Videoprojekt")
        val project = store.projects().single()
        // The project takes the idea's title, and the idea's theme ends up in the "planung"
        // section.
        assertEquals("Eisvogel im Winter" to "Jagd am Bach", project.title to project.sections["planung"])
        // Creating a project from the idea also moves the idea's status to PLANNED.
        assertEquals(IdeaStatus.PLANNED, store.ideas().single().status)
    }

    @Test
    fun aProjectTakesAFormatTemplateAndItsDatesShowInTheCalendar() {
        launch(AppMode.CREATOR)
        menu("Projekte")
        click("＋ Neues Videoprojekt")
        type("Titel", "Objektivtest")
        click("Tutorial")
        // The row index is the position of "dreh" in projectDateKeys. This assumes the screen
        // lists its date rows in that same order.
        date(projectDateKeys.indexOfFirst { it.first == "dreh" })
        click("Speichern")
        val project = store.projects().single()
        // Choosing "Tutorial" fills the planning section with a template text starting with
        // "Ziel:" and adds four checklist items.
        assertTrue(project.sections["planung"].orEmpty().startsWith("Ziel:"))
        assertEquals(4, project.checklist.size)
        // Only the shooting date was typed, so the dates map has exactly one entry, stored as an
        // ISO string.
        assertEquals(mapOf("dreh" to day.toString()), project.dates)
        menu("Kalender")
        click("Objektivtest")
        shows("Videoprojekt")
    }

    @Test
    fun publishingTicksAreSavedIntoTheProject() {
        // The project is stored before launch, so it is already listed on the publishing screen.
        store.putProject(store.newProject(title = "Fototour"))
        launch(AppMode.CREATOR)
        menu("Veröffentlichungen")
        click("Fototour")
        type("Videotitel", "Fototour im Nebel")
        // This assumes the first toggleable node on the screen is the first publishing check.
        rule.onAllNodes(isToggleable())[0].performClick()
        click("Speichern")
        val publish = store.projects().single().publish
        assertEquals("Fototour im Nebel", publish.title)
        // Only the first check is ticked. If publishChecks held five items, the expected list
        // would be true followed by four false.
        assertEquals(listOf(true) + List(publishChecks.size - 1) { false }, publish.checks)
        shows("1 von ${publishChecks.size} geprüft", substring = true)
    }

    @Test
    fun aCalendarPlanBecomesAVideoProjectAndIsRemoved() {
        launch(AppMode.CREATOR)
        menu("Kalender")
        click("＋ Neuer Termin")
        type("Titel", "Hirschbrunft")
        type("Notizen", "Morgens am Waldrand")
        // The calendar dialog orders its date rows by calendarPhases, so the "dreh" position
        // selects the shooting row.
        date(calendarPhases.indexOfFirst { it.first == "dreh" })
        click("Speichern")
        val plan = CalendarStore(ctx).plans().single()
        assertEquals(mapOf("dreh" to day.toString()), plan.dates)
        click("Hirschbrunft")
        click("In ein Videoprojekt umwandeln")
        click("Ja, Projekt anlegen")
        val project = store.projects().single()
        // After conversion the plan's title, notes and dates reappear as the project's title,
        // planning section and dates.
        assertEquals(Triple("Hirschbrunft", "Morgens am Waldrand", mapOf("dreh" to day.toString())),
            Triple(project.title, project.sections["planung"], project.dates))
        // The converted plan must be deleted from the calendar store.
        assertTrue(CalendarStore(ctx).plans().isEmpty())
    }

    @Test
    fun analyticsValuesAreEnteredAndTheChannelStatisticsComeFromYouTube() {
        launch(AppMode.CREATOR)
        menu("Analytics")
        click("＋ Werte eintragen")
        type("Videotitel", "Eisvogel")
        click("Speichern")
        // Saving with only a title is refused until at least one number has been entered.
        shows("Bitte mindestens einen Wert eintragen.")
        // "1.200" has to be stored as 1200.0, while "4.5" in the CTR field has to be stored as
        // 4.5.
        type("Aufrufe", "1.200")
        type("CTR in Prozent", "4.5")
        click("Speichern")
        val entry = AnalyticsStore(ctx).all().single()
        assertEquals(Triple("Eisvogel", 1200.0, 4.5), Triple(entry.videoTitle, entry.views, entry.ctr))
        click("Mit Google verbinden")
        shows("Aufrufe: ", substring = true)
        shows("Quelle: YouTube-Analytics-API", substring = true)
        // All five sections filled, the best videos under their oEmbed titles.
        assertTrue(waitFor { rule.onAllNodesWithText("Lade …").fetchSemanticsNodes().isEmpty() })
        listOf("Bester Tag: ", "Eisvogel am Bach – 4K Naturdoku", "Objektiv-Test: 100-400 im Feld", "Fototour im Morgennebel",
            "Aufrufe. YouTube liefert nur", "Deutschland", "25–34 Jahre · Männlich").forEach { shows(it, substring = true) }
    }

    @Test
    fun aNewerVersionIsOfferedAndOpensTheDownload() {
        launch()
        shows("Version 1.3.0 ist verfügbar.")
        click("Neue Version herunterladen")
        // The download button has to start an ACTION_VIEW intent whose data is
        // FIELD_NOTES_DOWNLOAD_URL. The test reads it from the application's queue of started
        // activities.
        val started = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to FIELD_NOTES_DOWNLOAD_URL, started.action to started.dataString)
        menu("Update-Infos")
        shows("Das ist neu in Version 1.2:")
    }
}
