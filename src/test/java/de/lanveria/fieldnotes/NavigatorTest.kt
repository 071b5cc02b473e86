/*
 * Tests the first start and the navigation. With no stored mode the mode picker appears; the
 * chosen mode is stored, the tour is walked to its end, and the menu entry "Einführung" starts the
 * tour again. A second test switches to creator mode through the section switcher and checks that
 * creator-only entries appear in the menu.
 */
package de.lanveria.fieldnotes

import org.junit.Assert.assertEquals
import org.junit.Test

class NavigatorTest : AppTest() {
    @Test
    fun firstStartPicksAModeThenTheTourWalksThroughTheMenuAndEinfuehrungStartsItAgain() {
        // A null mode leaves ModeStore empty, so the app opens with the mode choice.
        launch(mode = null)
        shows(AppMode.CREATOR.description)
        click("Notizen wählen")
        assertEquals(AppMode.NOTES, ModeStore(ctx).read())
        shows("Willkommen bei Field Notes")
        repeat(3) { click("Weiter") }
        shows("Deine Fotospots", substring = true)
        // Three clicks plus size − 4 more make size − 1 "Weiter" clicks, which reach the last
        // step, the one that has "Fertig".
        repeat(fieldNotesTourSteps.size - 4) { click("Weiter") }
        click("Fertig")
        gone("Weiter")
        // After the tour these menu texts must be visible.
        listOf("Orte", "Beobachtungen", "Merkzettel", "Renovieren, Bauen …", "Erledigtes", "Fähnchen setzen").forEach { shows(it) }
        menu("Einführung")
        shows("Willkommen bei Field Notes")
        click("Überspringen")
        gone("Willkommen bei Field Notes")
    }

    @Test
    fun theSectionSwitcherSetsTheModeAndCreatorAddsItsRecordKindsToTheMenu() {
        launch()
        click("Creator")
        // The switcher writes the mode straight into ModeStore.
        assertEquals(AppMode.CREATOR, ModeStore(ctx).read())
        shows("Modus: Creator")
        menu("Musik und Lizenzen")
        shows("Dokumentiere verwendete Musik", substring = true)
    }
}
