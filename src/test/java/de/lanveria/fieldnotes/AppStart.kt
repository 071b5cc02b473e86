package de.lanveria.fieldnotes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import fieldnotes.stubs.Stubs
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches MainActivity under Robolectric, the app's host here, and
 * prints the texts each screen shows: the first start's mode choice, then (with "Notizen" chosen
 * and the tour skipped) the start page, whose screenshot it saves as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
@OptIn(ExperimentalTestApi::class)
class AppStart {
    /** The app's effects run on the main thread, as on a device: its looper runs them when idle. */
    private val effects = StandardTestDispatcher()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(effects)

    init {
        Stubs.startAll()
        Looper.myQueue().addIdleHandler { effects.scheduler.runCurrent(); true }
    }

    private fun printScreen(title: String) {
        rule.waitForIdle()
        println("== Field Notes: $title ==")
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    @Test
    fun start() {
        printScreen("first start")
        if (ModeStore(rule.activity).read() == null) {
            rule.onNodeWithText("Notizen wählen").performClick()
            rule.onNodeWithText("Überspringen").performClick()
            printScreen("start page")
        }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
