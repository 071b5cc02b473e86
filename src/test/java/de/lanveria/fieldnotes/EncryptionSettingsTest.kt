/*
 * Tests the encryption settings of the finance data through the UI: setting up a recovery phrase,
 * running the self-test, checking the phrase, and removing encryption again. The test launches
 * MainActivity through ActivityScenario under an empty compose rule. It reads the generated phrase
 * off the screen and reuses it in every later dialog. FinanceKeys.isSetUp is checked after setup
 * and after removal, and the steps must run in this order because each dialog depends on the
 * previous state.
 */
package de.lanveria.fieldnotes

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fieldnotes.stubs.Stubs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The encryption section's dialogs, clicked through. A dialog holding a text field never gets
 * idle under Robolectric when the screen size is set by qualifiers (Robolectric issue 8460), so
 * this class keeps the default screen that AppTest changes.
 */
@RunWith(RobolectricTestRunner::class)
class EncryptionSettingsTest {
    /**
     * An empty rule, because the activity is started by hand with ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    init { Stubs.startAll() }

    private fun click(text: String) {
        // Selectable nodes are excluded so that a menu entry with the same text is not clicked in
        // place of a button.
        val n = rule.onAllNodes(hasText(text) and !isSelectable()).onFirst()
        // Scrolling fails on nodes outside a scrollable container. That failure is ignored and the
        // click is still performed.
        runCatching { n.performScrollTo() }
        n.performClick()
        rule.waitForIdle()
    }

    private fun typeInto(label: String, text: String) {
        rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(text)
        rule.waitForIdle()
    }

    @Test
    fun encryptionIsSetUpWithItsPhraseCheckedAndRemoved() {
        // A stored 9,99 € booking means setup runs with finance data already present.
        FinanceStore(ctx).put(FinanceStore(ctx).newBooking("out").copy(cents = 999, purpose = "Akku"))
        ModeStore(ctx).write(AppMode.NOTES)
        ActivityScenario.launch(MainActivity::class.java)
        click("☰ Menü")
        // The settings entry is the selectable menu node, which is exactly the kind of node
        // click() skips, so it is addressed directly here.
        rule.onNode(hasText("Einstellungen") and isSelectable()).performScrollTo().performClick()
        rule.waitForIdle()
        click("Verschlüsselung einrichten")
        // The unmerged tree exposes each Text node separately. The regex then keeps only
        // dash-separated groups of four uppercase letters or digits, with a last group of one to
        // four, so "ABCD-EF12-9" matches.
        val phrase = rule.onAllNodes(hasText("-", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString() }
            .first { Regex("^([A-Z0-9]{4}-)+[A-Z0-9]{1,4}$").matches(it) }
        // The checkbox is found as a sibling of its label.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Ich habe sie aufgeschrieben.")), useUnmergedTree = true).performClick()
        // Only the first four characters are typed, in lowercase, and setup is still expected to
        // finish.
        typeInto("Ersten 4 Zeichen der Phrase bestätigen", phrase.take(4).lowercase())
        click("Fertig")
        assertTrue(FinanceKeys(ctx).isSetUp())
        click("Selbsttest der Verschlüsselung")
        // The self-test reports that both the swapped ID and the wrong key were rejected.
        rule.onAllNodesWithText("Vertauschte ID abgelehnt: ja. Falscher Schlüssel abgelehnt: ja.", substring = true).onFirst().assertExists()
        click("Wiederherstellungsphrase prüfen")
        typeInto("Phrase zur Prüfung eingeben", "falsch")
        click("Prüfen")
        rule.onAllNodesWithText("Die Phrase passt nicht.").onFirst().assertExists()
        typeInto("Phrase zur Prüfung eingeben", phrase)
        click("Prüfen")
        rule.onAllNodesWithText("Die Phrase ist richtig.").onFirst().assertExists()
        click("Schließen")
        click("Verschlüsselung entfernen")
        // Removing encryption needs the full phrase, after which the keys are no longer set up.
        typeInto("Wiederherstellungsphrase bestätigen", phrase)
        click("Aufheben")
        assertFalse(FinanceKeys(ctx).isSetUp())
    }
}
