package de.lanveria.fieldnotes

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import java.security.MessageDigest
import kotlinx.coroutines.launch
import org.json.JSONObject

private suspend fun savePasswordToManager(
    context: Context,
    setup: PendingSetup,
    pmInfo: MutableState<String?>,
) {
    try {
        val cm = CredentialManager.create(context)
        cm.createCredential(context, CreatePasswordRequest("UN Field Notes", setup.phraseText))
        pmInfo.value = "Im Passwortmanager gespeichert."
    } catch (_: Exception) {
        pmInfo.value = "Der Passwortmanager hat nicht gespeichert. Schreibe die Phrase bitte auf Papier auf."
    }
}

// Verschlüsselter Buchungs-Abgleich: Verschlüsselung auf dem Gerät,
// Schlüssel bleiben lokal.
//
// Solange die Server-Schnittstelle nicht freigegeben ist, wird nichts
// hochgeladen. Der Abgleich-Schalter ist deshalb gesperrt.

fun bookingToJson(b: Booking): String = JSONObject().apply {
    // Writes every field except receipt. projectId is written as "" when null, because putting a
    // null value into a JSONObject drops the key; bookingFromJson turns "" back into null.
    put("kind", b.kind); put("cents", b.cents); put("date", b.date)
    put("party", b.party); put("category", b.category); put("purpose", b.purpose)
    put("link", b.link); put("projectId", b.projectId ?: ""); put("createdAt", b.createdAt)
    // Nur ob ein Beleg-BILD existiert, nie dessen Dateiname (wäre sonst im
    // Klartext in der Ausgabe). Der Dateiname bleibt rein lokal.
    put("hasReceipt", b.receipt.isNotBlank())
}.toString()

// receipt wird NICHT aus dem Datensatz geholt (dort nicht enthalten),
// sondern übergeben: der lokale Beleg-Dateiname bleibt lokal.
fun bookingFromJson(id: String, json: String, keepReceipt: String): Booking? = runCatching {
    // Reads with the opt getters, so a missing string becomes "", a missing number becomes 0 and a
    // missing kind becomes "out". Only a parse failure or an exception while building the Booking
    // makes runCatching return null. Example: {"cents":1250} gives kind "out", cents 1250,
    // projectId null, createdAt 0 and receipt equal to keepReceipt.
    val o = JSONObject(json)
    Booking(
        id = id,
        kind = o.optString("kind", "out"),
        cents = o.optLong("cents"),
        date = o.optString("date"),
        party = o.optString("party"),
        category = o.optString("category"),
        purpose = o.optString("purpose"),
        link = o.optString("link"),
        projectId = o.optString("projectId").ifBlank { null },
        createdAt = o.optLong("createdAt"),
        receipt = keepReceipt,
    )
}.getOrNull()

/**
 * Hashes the UTF-8 bytes of s and writes each of the 32 digest bytes as two lowercase hex digits,
 * giving 64 characters. A byte of -1 comes out as "ff", because the formatter treats a Byte as
 * unsigned for %x.
 */
fun sha256Hex(s: String): String {
    val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
    return d.joinToString("") { "%02x".format(it) }
}

// Selbsttest: beweist, dass ver- und entschlüsselt werden kann und dass fremde
// IDs oder ein falscher Schlüssel abgelehnt werden. Gibt nur Zahlen zurück,
// niemals Beträge, Buchungstexte oder Schlüssel.
fun financeSyncSelfTest(context: Context): String {
    // Without a data key the function returns the setup hint before it reads the store. Otherwise
    // every booking is encrypted under its own id and decrypted again. ok counts only results that
    // exactly equal a fresh serialization, so "3 von 4" means one record failed or came back
    // different.
    val key = FinanceKeys(context).dataKey()
        ?: return "Die Verschlüsselung ist noch nicht eingerichtet."
    val all = FinanceStore(context).all()
    var ok = 0
    for (b in all) {
        val enc = FinanceCrypto.encryptRecord(key, b.id, bookingToJson(b))
        val dec = FinanceCrypto.decryptRecord(key, b.id, enc)
        if (dec != null && dec == bookingToJson(b)) ok++
    }
    // Encrypts the first booking under its real id and decrypts it with a different id; wrongId is
    // true when that decryption yields null. With no bookings the let block is skipped, the
    // expression is already null, and the report says "ja" without running the check.
    val wrongId = all.firstOrNull()?.let {
        val enc = FinanceCrypto.encryptRecord(key, it.id, bookingToJson(it))
        FinanceCrypto.decryptRecord(key, "andere-id", enc)
    } == null
    // Runs the same round trip, but decrypts with a newly generated key instead of the stored one.
    // A null result shows that a record cannot be opened without its own key.
    val wrongKey = all.firstOrNull()?.let {
        val enc = FinanceCrypto.encryptRecord(key, it.id, bookingToJson(it))
        FinanceCrypto.decryptRecord(FinanceCrypto.newDataKey(), it.id, enc)
    } == null
    // Prüft, dass kein Beleg-Dateiname in der Ausgabe landet (Buchungen ohne
    // Beleg werden übersprungen, "" wäre sonst immer enthalten).
    val anyReceiptLeak = all.any { b ->
        b.receipt.isNotBlank() && bookingToJson(b).contains(b.receipt)
    }
    // Only counts and ja/nein flags go into the text, and the settings screen shows it through
    // testResult.
    return "Selbsttest: $ok von ${all.size} Buchungen korrekt ver- und " +
        "entschlüsselt. Vertauschte ID abgelehnt: ${if (wrongId) "ja" else "NEIN"}. " +
        "Falscher Schlüssel abgelehnt: ${if (wrongKey) "ja" else "NEIN"}. " +
        "Beleg-Dateinamen im Datensatz: ${if (anyReceiptLeak) "JA (Fehler)" else "nein"}."
}

// Einrichtungs-Dialog und Selbsttest, eingebettet in Einstellungen.
@Composable
fun FinanceSyncSettings() {
    // keys is created once and reused by every button and dialog below. setUp is read from
    // keys.isSetUp() only when first composed; after that, only commit and removal in this
    // function change it.
    val ctx = LocalContext.current
    val keys = remember { FinanceKeys(ctx) }
    var setUp by remember { mutableStateOf(keys.isSetUp()) }
    // pending is non-null from keys.prepare() until a commit or a cancel, and the setup dialog is
    // shown for exactly that span.
    var pending by remember { mutableStateOf<PendingSetup?>(null) }
    var testResult by remember { mutableStateOf("") }
    var showPhraseCheck by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }

    Text("Datenabgleich (Ende-zu-Ende verschlüsselt)",
        color = copperLight, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 18.dp))
    Text("Deine Buchungen werden auf dem Gerät verschlüsselt, bevor sie irgendwohin gehen. Der Schlüssel bleibt bei dir. Auch der Betreiber kann sie nicht lesen. Belege und Rechnungsbilder bleiben immer nur auf dem Handy.",
        color = secondaryText, fontSize = 13.sp)

    if (!setUp) {
        Text("Noch nicht eingerichtet. Du bekommst eine Wiederherstellungsphrase. Ohne sie sind die Daten auf einem neuen Handy nicht zu öffnen, und niemand kann sie für dich wiederherstellen.",
            color = secondaryText, fontSize = 13.sp)
        // Preparing only produces a PendingSetup. Nothing is committed until the dialog's Fertig
        // button passes the prefix check.
        PrimaryButton("Verschlüsselung einrichten") { pending = keys.prepare() }
    } else {
        Text("Verschlüsselung ist eingerichtet. Der Abgleich ist ${if (keys.syncOn) "an." else "aus."}",
            color = secondaryText, fontSize = 13.sp)
        // Bewusst ein GESPERRTER Schalter.
        Text("Die Server-Schnittstelle ist noch nicht freigegeben. Bis dahin wird nichts hochgeladen, der Schalter ist gesperrt.",
            color = secondaryText, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Abgleich aktiv", color = secondaryText, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // The checkbox is disabled and its handler does nothing, so it only displays
            // keys.syncOn and cannot change it.
            Checkbox(
                checked = keys.syncOn,
                onCheckedChange = { /* gesperrt */ },
                enabled = false,
                colors = CheckboxDefaults.colors(copperLight, secondaryText, cardColor),
            )
        }
        // Runs the self-test synchronously on the click and stores its summary for display below.
        SecondaryButton("Selbsttest der Verschlüsselung") { testResult = financeSyncSelfTest(ctx) }
        SecondaryButton("Wiederherstellungsphrase prüfen") { showPhraseCheck = true }
        SecondaryButton("Verschlüsselung entfernen") { confirmRemove = true }
    }
    // The message stays until the next action overwrites it, and an empty string hides the line.
    if (testResult.isNotBlank()) Text(testResult, color = secondaryText, fontSize = 13.sp)

    pending?.let { p ->
        var ready by remember(p) { mutableStateOf(false) }
        var check by remember(p) { mutableStateOf("") }
        var phraseRevealed by remember(p) { mutableStateOf("") }
        val scope = rememberCoroutineScope()
        val prefix = p.phraseText.take(4)
        // Fertig is enabled only when the box is ticked and the typed text, uppercased and
        // stripped of everything but letters and digits, equals prefix. If phraseText began with
        // "QX7M", typing "qx 7m" becomes "QX7M" and passes.
        AlertDialog(
            onDismissRequest = { /* bewusst: Abbrechen muss ausdrücklich sein */ },
            confirmButton = {
                val valid = ready && check.uppercase().filter { it.isLetterOrDigit() } == prefix
                TextButton(onClick = {
                    if (valid) {
                        // Commit runs first. Then setUp and pending change, which switches the
                        // section to its set-up view and closes this dialog in the same
                        // recomposition.
                        keys.commit(p)
                        setUp = true
                        pending = null
                        testResult = "Verschlüsselung eingerichtet."
                    }
                }, enabled = valid) { Text("Fertig", color = if (valid) copperLight else secondaryText) }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Abbrechen") } },
            title = { Text("Wiederherstellungsphrase", color = warmWhite) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(p.phraseText, color = copperLight, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace)
                Text("Schreibe sie auf Papier und bewahre sie sicher auf. Mache kein Foto davon. Wer die Phrase hat, kann deine Daten lesen. Wer sie verliert, kann sie nicht zurückbekommen.",
                    color = secondaryText, fontSize = 13.sp)
                Text("Die Phrase wird nie automatisch versendet.", color = secondaryText, fontSize = 13.sp)
                TextButton(onClick = {
                    scope.launch {
                        // The save runs in the dialog's coroutine scope on a new FinanceKeys
                        // instance rather than the remembered keys. runCatching turns any
                        // exception into the retry message instead of letting it escape the
                        // coroutine, and each outcome overwrites phraseRevealed.
                        runCatching { FinanceKeys(ctx).persistPendingStrict(p) }
                            .onSuccess {
                                phraseRevealed = "Wiederherstellungsphrase dauerhaft gesichert."
                            }
                            .onFailure { phraseRevealed = "Die Phrase konnte nicht gesichert werden. Bitte erneut versuchen." }
                    }
                }) { Text("Phrase geschützt anzeigen") }
                    // phraseRevealed is only a status about saving, and it stays empty until the
                    // button has been pressed once.
                    if (phraseRevealed.isNotBlank()) Text(phraseRevealed, color = secondaryText, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = ready, onCheckedChange = { ready = it },
                        colors = CheckboxDefaults.colors(copperLight, secondaryText, cardColor))
                    Text("Ich habe sie aufgeschrieben.", color = warmWhite, fontSize = 14.sp)
                }
                // The keyboard option only suggests capitals. The comparison uppercases the input
                // itself, so lowercase text still matches.
                OutlinedTextField(
                    value = check, onValueChange = { check = it },
                    label = { Text("Ersten 4 Zeichen der Phrase bestätigen") },
                    singleLine = true, colors = fieldColors(),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    modifier = Modifier.fillMaxWidth(),
                )
            } },
            containerColor = cardColor,
        )
    }

    // The fields are remembered inside this branch, so closing the dialog discards them. Each
    // opening starts with an empty phrase, an unticked box and no error.
    if (confirmRemove) {
        // Entfernen verlangt die Phrase, außer der Nutzer bestätigt, sie nicht mehr zu haben.
        var phraseGone by remember { mutableStateOf(false) }
        var removePhrase by remember { mutableStateOf("") }
        var removeError by remember { mutableStateOf("") }
        // Removal goes ahead when "Ich habe die Phrase nicht mehr" is ticked or when
        // keys.phraseMatches accepts the typed phrase. Otherwise only removeError is set and the
        // dialog stays open.
        AlertDialog(onDismissRequest = { confirmRemove = false },
            confirmButton = { TextButton(onClick = {
                if (!phraseGone && !keys.phraseMatches(removePhrase)) {
                    removeError = "Die Phrase passt nicht."
                } else {
                    // After the key is removed, clearing setUp sends the section back to the setup
                    // button, and clearing confirmRemove closes this dialog.
                    keys.remove(ctx)
                    setUp = false
                    confirmRemove = false
                    testResult = "Verschlüsselung von diesem Gerät entfernt."
                }
            }) { Text("Aufheben", color = errorColor) } },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Abbrechen") } },
            title = { Text("Verschlüsselung entfernen", color = warmWhite) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Der Schlüssel wird nur von diesem Gerät gelöscht. Deine Buchungen hier bleiben, und am Server wird nichts geändert. Danach kannst du die Verschlüsselung neu einrichten, mit einer neuen Phrase. Bereits abgeglichene Daten wären dann nur mit der alten Phrase lesbar. Bestätige mit deiner Wiederherstellungsphrase.",
                    color = secondaryText, fontSize = 13.sp)
                // Ticking phraseGone hides the field but keeps its text; the confirm handler then
                // skips the phrase check entirely.
                if (!phraseGone) {
                    // Each edit clears the last error, so an old "passt nicht" never sits next to
                    // new input.
                    OutlinedTextField(value = removePhrase, onValueChange = { removePhrase = it; removeError = "" },
                        label = { Text("Wiederherstellungsphrase bestätigen") },
                        colors = fieldColors(),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        modifier = Modifier.fillMaxWidth())
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = phraseGone,
                        onCheckedChange = { phraseGone = it; removeError = "" },
                        colors = CheckboxDefaults.colors(copperLight, secondaryText, cardColor))
                    Text("Ich habe die Phrase nicht mehr", color = warmWhite, fontSize = 14.sp)
                }
                if (phraseGone) Text("Ohne Phrase kannst du den Schlüssel danach nicht wiederherstellen. Daten, die schon abgeglichen wurden, bleiben unlesbar.",
                    color = errorColor, fontSize = 12.sp)
                if (removeError.isNotBlank()) Text(removeError, color = errorColor, fontSize = 13.sp)
            } },
            containerColor = cardColor)
    }

    // As in the removal dialog, the state lives inside this branch, so each opening starts empty.
    // Prüfen only calls keys.phraseMatches and writes the verdict into checkResult.
    if (showPhraseCheck) {
        var phraseInput by remember { mutableStateOf("") }
        var checkResult by remember { mutableStateOf("") }
        AlertDialog(onDismissRequest = { showPhraseCheck = false },
            confirmButton = { TextButton(onClick = { checkResult = if (keys.phraseMatches(phraseInput)) "Die Phrase ist richtig." else "Die Phrase passt nicht." }) { Text("Prüfen") } },
            dismissButton = { TextButton(onClick = { showPhraseCheck = false }) { Text("Schließen") } },
            title = { Text("Phrase prüfen", color = warmWhite) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Nur prüfen, nichts wird geschrieben.
                OutlinedTextField(value = phraseInput, onValueChange = { phraseInput = it; checkResult = "" },
                    label = { Text("Phrase zur Prüfung eingeben") }, colors = fieldColors(),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    modifier = Modifier.fillMaxWidth())
                // checkResult is cleared on every edit, so a verdict shown here always refers to
                // the text that was actually checked.
                if (checkResult.isNotBlank()) Text(checkResult, color = secondaryText, fontSize = 13.sp)
            } },
            containerColor = cardColor)
    }
}
