package de.lanveria.fieldnotes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by the dialogs in FinanceSync.kt.
internal object FinanceSyncComposables {
  /**
   * Held in the object, each lambda is created once and reused. The RowScope receiver fits button
   * content slots. A second "Abbrechen" lambda exists, so edit both to keep them alike.
   */
  val `lambda$1759338806`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Abbrechen",
        color = CopperLight
    )
  }

  val `lambda$_620853509`: @Composable() (() -> Unit) = {
    Text(
        text = "Deine Wiederherstellungsphrase",
        color = WarmWhite,
        fontWeight = FontWeight.Bold
    )
  }

  val `lambda$1835013871`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Im Passwortmanager speichern",
        color = CopperLight
    )
  }

  /**
   * No color is given, so this text takes the enclosing content color and style, unlike the bold
   * titles.
   */
  val `lambda$1939753420`: @Composable() (() -> Unit) = {
    Text("Zur Kontrolle: erste vier Zeichen")
  }

  val `lambda$1509932038`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Entfernen",
        color = CopperLight,
        fontWeight = FontWeight.Bold
    )
  }

  val `lambda$1981288388`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Abbrechen",
        color = CopperLight
    )
  }

  val `lambda$_774052705`: @Composable() (() -> Unit) = {
    Text(
        text = "Verschlüsselung entfernen?",
        color = WarmWhite,
        fontWeight = FontWeight.Bold
    )
  }

  /**
   * The same text is defined again further down; change both to keep the label consistent.
   */
  val `lambda$_1061032845`: @Composable() (() -> Unit) = {
    Text("Wiederherstellungsphrase")
  }

  val `lambda$24876487`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Prüfen",
        color = CopperLight
    )
  }

  val `lambda$496232837`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Schließen",
        color = CopperLight
    )
  }

  val `lambda$2035859040`: @Composable() (() -> Unit) = {
    Text(
        text = "Phrase prüfen",
        color = WarmWhite,
        fontWeight = FontWeight.Bold
    )
  }

  val `lambda$_436154449`: @Composable() (() -> Unit) = {
    Text("Wiederherstellungsphrase")
  }
}
