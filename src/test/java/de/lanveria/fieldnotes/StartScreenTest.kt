package de.lanveria.fieldnotes

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheStartPageWithItsTiles() {
        listOf("Spots", "Sichtungen", "Notizen", "Aufgaben", "Projekte", "Einkauf", "Bestellungen", "Termine", "Archiv", "Karte")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Dein Alltag").assertExists()
    }
}
