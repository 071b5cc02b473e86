package de.lanveria.fieldnotes

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Clicks through MainActivity as a user does; the screen is tall so most of a page is in view. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts the app with a mode already chosen (null: the first start). */
    fun launch(mode: AppMode? = AppMode.NOTES, intent: Intent? = null) {
        mode?.let { ModeStore(ctx).write(it) }
        scenario = if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).onFirst()

    /** Clicks the first element with that text outside the menu (its items are always composed). */
    fun click(text: String, substring: Boolean = false) {
        val n = rule.onAllNodes(hasText(text, substring = substring) and !isSelectable()).onFirst()
        runCatching { n.performScrollTo() }
        n.performClick()
        rule.waitForIdle()
    }

    fun menu(label: String) {
        click("☰ Menü")
        rule.onNode(hasText(label) and isSelectable()).performClick()
        rule.waitForIdle()
    }

    /** Types into the text field whose label (or current text) is [label]. */
    fun type(label: String, text: String) {
        val n = rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()
        runCatching { n.performScrollTo() }
        n.performTextReplacement(text)
        rule.waitForIdle()
    }

    fun shows(text: String, substring: Boolean = false) { node(text, substring).assertExists() }
    fun gone(text: String, substring: Boolean = false) { node(text, substring).assertDoesNotExist() }
}
