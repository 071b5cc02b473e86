package de.lanveria.fieldnotes

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import fieldnotes.stubs.Stubs
import org.maplibre.android.maps.MapView
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.ExperimentalTestApi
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
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Clicks through MainActivity as a user does; the screen is tall so most of a page is in view. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
abstract class AppTest {
    /** The app's effects run on the main thread, as on a device: its looper runs them when idle (launch). */
    private val effects = StandardTestDispatcher()
    @get:Rule val rule = createEmptyComposeRule(effects)
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    init {
        Stubs.startAll()
        // Every test starts as a fresh process does: with the finances locked.
        FinanceLock.unlocked = false
        FinanceLock.suspendRelock = false
    }

    /** Starts the app with a mode already chosen (null: the first start). */
    fun launch(mode: AppMode? = AppMode.NOTES, intent: Intent? = null) {
        mode?.let { ModeStore(ctx).write(it) }
        Looper.myQueue().addIdleHandler { effects.scheduler.runCurrent(); true }
        scenario = if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).onFirst()

    /** Clicks the first element with that text outside the menu (its items are always composed). */
    fun click(text: String, substring: Boolean = false) {
        val matcher = hasText(text, substring = substring) and !isSelectable()
        waitFor { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val n = rule.onAllNodes(matcher).onFirst()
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

    /** Taps the [index]-th map on screen, [dx]/[dy] pixels off its centre, held for [holdMs]. */
    fun tapMap(index: Int = 0, dx: Float = 0f, dy: Float = 0f, holdMs: Long = 50) {
        scenario.onActivity { activity ->
            fun maps(v: View): List<MapView> = if (v is MapView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { maps(g.getChildAt(it)) } }.orEmpty()
            val map = maps(activity.window.decorView)[index]
            val x = map.width / 2f + dx; val y = map.height / 2f + dy
            val t = SystemClock.uptimeMillis()
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0))
        }
        rule.waitForIdle()
    }

    /** The device's last known position, with the location permission granted. */
    fun locatedAt(lat: Double, lon: Double) {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
    }

    /**
     * Waits in real time (work off the main thread runs on real threads, while Robolectric's clock
     * jumps ahead) until [done] or [ms] have passed; the caller asserts afterwards.
     */
    fun waitFor(ms: Long = 10_000, done: () -> Boolean): Boolean {
        // Counted in sleeps: Robolectric's clocks (System.currentTimeMillis too) are its own.
        repeat((ms / 20).toInt()) {
            if (done()) return true
            Thread.sleep(20)
            rule.waitForIdle()
        }
        return done()
    }

    /** Waits up to five seconds for the text (work off the main thread may still run), then asserts it. */
    fun shows(text: String, substring: Boolean = false) {
        if (!waitFor { rule.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }) {
            println("SCREEN " + rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .mapNotNull { it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.joinToString() })
        }
        node(text, substring).assertExists()
    }
    fun gone(text: String, substring: Boolean = false) { node(text, substring).assertDoesNotExist() }
}
