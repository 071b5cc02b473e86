package de.lanveria.fieldnotes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The app's one screen host: the current screen's children inside one vertically scrolling column. */
@Composable
fun App() {
    val ctx = LocalContext.current
    val mainScroll = rememberScrollState()
    val mode = remember { ModeStore(ctx).read() ?: AppMode.NOTES }
    val spots = remember { SpotStore(ctx).readAll() }
    val entries = remember { EntryStore(ctx).readAll() }
    MaterialTheme(colorScheme = darkColorScheme(primary = copper, background = background, surface = cardColor)) {
        Column(
            Modifier.fillMaxSize().background(background).verticalScroll(mainScroll).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            StartScreen(
                mode = mode, spots = spots, entries = entries,
                onSpots = {}, onNotes = {}, onTasks = {},
                shoppingCount = 0, apptCount = 0, onAppts = {},
                archiveCount = 0, onNotesArchive = {},
                orderCount = 0, onShopping = {}, onOrders = {}, onAll = {},
                lifeCount = 0, onLife = {}, onMap = {},
                sightingCount = 0, onSightings = {},
                onOpenHit = {},
            )
        }
    }
}
