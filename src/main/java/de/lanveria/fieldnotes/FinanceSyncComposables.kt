/*
 * Holds the German texts of the finance-sync dialogs as composable lambdas. Those with a RowScope
 * receiver match the content slot of Material 3 buttons such as TextButton, while the plain ones
 * fit title or text-field label slots. Each is a val on an object, so every caller gets the same
 * lambda instance rather than a new one for each composition. Colours come from copperLight and
 * warmWhite, which are not defined in this object.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by the dialogs in FinanceSync.kt.
internal object FinanceSyncComposables {
  val phraseCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Abbrechen",
        color = copperLight
    )
  }

  val phraseTitle: @Composable (() -> Unit) = {
    Text(
        text = "Deine Wiederherstellungsphrase",
        color = warmWhite,
        fontWeight = FontWeight.Bold
    )
  }

  val saveToPasswordManagerLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Im Passwortmanager speichern",
        color = copperLight
    )
  }

  /**
   * With no colour or weight given, Text takes its colour from LocalContentColor and its style
   * from the surrounding theme.
   */
  val firstFourCharsLabel: @Composable (() -> Unit) = {
    Text("Zur Kontrolle: erste vier Zeichen")
  }

  /**
   * Bold, unlike removeCancelLabel, so the confirming button looks different from the cancel
   * button.
   */
  val removeLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Entfernen",
        color = copperLight,
        fontWeight = FontWeight.Bold
    )
  }

  val removeCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Abbrechen",
        color = copperLight
    )
  }

  val removeTitle: @Composable (() -> Unit) = {
    Text(
        text = "Verschlüsselung entfernen?",
        color = warmWhite,
        fontWeight = FontWeight.Bold
    )
  }

  val phraseFieldLabel: @Composable (() -> Unit) = {
    Text("Wiederherstellungsphrase")
  }

  val checkLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Prüfen",
        color = copperLight
    )
  }

  val closeLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Schließen",
        color = copperLight
    )
  }

  val checkPhraseTitle: @Composable (() -> Unit) = {
    Text(
        text = "Phrase prüfen",
        color = warmWhite,
        fontWeight = FontWeight.Bold
    )
  }

  val checkPhraseFieldLabel: @Composable (() -> Unit) = {
    Text("Wiederherstellungsphrase")
  }
}
