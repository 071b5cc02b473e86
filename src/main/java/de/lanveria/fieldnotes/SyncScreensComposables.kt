/*
 * Holds fixed German Compose slot lambdas for the sync dialogs. Titles and body texts are typed ()
 * -> Unit for dialog title and text slots, and the labels take a RowScope receiver to match button
 * content slots such as Material3 TextButton. Each is a val on an object, so each lambda instance
 * is built once and reused on every recomposition. Confirming labels are bold and dismissing ones
 * are plain, titles use warmWhite in bold, and body texts use secondaryText at 14.sp.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Singleton composable lambdas used by the sync dialogs.
 */
internal object SyncScreensComposables {
  /**
   * Confirm label of the sync consent dialog, paired with consentNotNowLabel as its dismiss label
   * and shown under consentTitle.
   */
  internal val consentYesLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Ja, abgleichen", color = copperLight, fontWeight = FontWeight.Bold)
  }

  internal val consentNotNowLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Nicht jetzt", color = copperLight)
  }

  internal val consentTitle: @Composable (() -> Unit) = {
    Text(text = "Spots und Sichtungen mit dem Konto abgleichen?", color = warmWhite, fontWeight =
        FontWeight.Bold)
  }

  /**
   * Consent body text: it promises two-way sync, questions on conflicts and deletions, and that
   * finances and receipts stay on the phone, so keep it in line with what the sync does.
   */
  internal val consentText: @Composable (() -> Unit) = {
    Text(text = "Der Abgleich läuft in beide Richtungen: Spots und Sichtungen vom Handy kommen in dein Konto, und was du auf der Webseite anlegst oder änderst, kommt aufs Handy. Wurde etwas an beiden Stellen verschieden geändert oder im Konto gelöscht, fragt die App nach. Nur du kannst die Einträge in deinem Konto sehen. Der Schutz seltener Tiere wird nie gesenkt. Finanzen und Belege bleiben immer nur auf dem Handy. Du kannst das jederzeit in den Einstellungen ändern.",
        color = secondaryText, fontSize = 14.sp)
  }

  /**
   * Yes/no pair about taking data over, where the dismiss label states that nothing will be
   * synced.
   */
  internal val takeOverYesLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Ja, übernehmen", color = copperLight, fontWeight = FontWeight.Bold)
  }

  internal val takeOverNoLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Nein, nicht abgleichen", color = copperLight)
  }

  /**
   * Account-switch dialog: otherAccountText asks whether entries that belong to another account
   * should move into the account now signed in.
   */
  internal val otherAccountTitle: @Composable (() -> Unit) = {
    Text(text = "Anderes Konto", color = warmWhite, fontWeight = FontWeight.Bold)
  }

  internal val otherAccountText: @Composable (() -> Unit) = {
    Text(text = "Die Spots und Sichtungen auf diesem Handy gehören zu einem anderen Konto. Sollen sie in das jetzt angemeldete Konto übernommen werden?",
        color = secondaryText, fontSize = 14.sp)
  }

  internal val takeOverLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Übernehmen", color = copperLight, fontWeight = FontWeight.Bold)
  }

  internal val dontTakeOverLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Nicht übernehmen", color = copperLight)
  }

  internal val viewLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Ansehen", color = copperLight, fontWeight = FontWeight.Bold)
  }

  internal val laterLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Später", color = copperLight)
  }

  /**
   * Title for a pending decision, in the same warmWhite bold style as the other titles.
   */
  internal val decisionTitle: @Composable (() -> Unit) = {
    Text(text = "Deine Entscheidung ist gefragt", color = warmWhite, fontWeight = FontWeight.Bold)
  }

  internal val saveMyInputLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Meine Eingabe speichern", color = copperLight, fontWeight = FontWeight.Bold)
  }

  internal val discardLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Verwerfen", color = copperLight)
  }

  /**
   * Shown when sync changed an entry while it was being edited: saveMyInputLabel keeps the user's
   * input and discardLabel drops it.
   */
  internal val changedMeanwhileTitle: @Composable (() -> Unit) = {
    Text(text = "Inzwischen geändert", color = warmWhite, fontWeight = FontWeight.Bold)
  }

  internal val changedMeanwhileText: @Composable (() -> Unit) = {
    Text(text = "Der Abgleich hat diesen Eintrag geändert, während du ihn bearbeitet hast. Deine Eingabe trotzdem speichern?",
        color = secondaryText, fontSize = 14.sp)
  }

  /**
   * The one label drawn in errorColor, which marks deletion as destructive. deleteTitle asks about
   * deleting from the phone.
   */
  internal val deleteLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Löschen", color = errorColor, fontWeight = FontWeight.Bold)
  }

  internal val deleteCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Abbrechen", color = copperLight)
  }

  internal val deleteTitle: @Composable (() -> Unit) = {
    Text(text = "Wirklich vom Handy löschen?", color = warmWhite, fontWeight = FontWeight.Bold)
  }
}
