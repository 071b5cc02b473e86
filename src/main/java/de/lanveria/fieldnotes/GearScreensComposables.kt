/*
 * Holds the bold back-to-gear label as a RowScope composable lambda that fits a button's content
 * slot; as an object val, one instance is shared by every caller.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by GearScreens.kt.
internal object GearScreensComposables {
  val backToGearLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "←  Zurück zur Ausrüstung",
        color = copperLight,
        fontWeight = FontWeight.Bold
    )
  }
}
