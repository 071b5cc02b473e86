package de.lanveria.fieldnotes

import androidx.compose.material3.DrawerState

/** Opens the drawer when closed and closes it when open. */
internal suspend fun toggleDrawer(drawerState: DrawerState) {
    // Suspends until the open or close animation ends.
    if (drawerState.isOpen) drawerState.close() else drawerState.open()
}
