package de.lanveria.fieldnotes

import androidx.compose.material3.DrawerState

class CloseMainDrawer3(private val drawerState: DrawerState) : suspend () -> Unit {
    override suspend fun invoke() {
        // Suspends until the close animation finishes.
        drawerState.close()
    }
}
