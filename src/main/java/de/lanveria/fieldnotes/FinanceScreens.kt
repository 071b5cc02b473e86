/*
 * The finances behind their lock: the PIN (or fingerprint) gate, the bookings with their sums,
 * the booking editor, receipt scanning and the year report.
 */
package de.lanveria.fieldnotes

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows [content] only while the finances are unlocked. The first visit sets a PIN, later visits
 * ask for it; with a fingerprint on the device, BiometricPrompt unlocks too. MainActivity locks
 * again on every stop, so the gate reads the lock again on every start.
 */
@Composable
fun FinanceLockGate(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val lock = remember { FinanceLock(ctx) }
    // starts is increased on every ON_START. Because unlocked is remembered with starts as its
    // key, each start re-reads FinanceLock.unlocked and so picks up a relock that happened while
    // the app was stopped.
    var starts by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is removed on dispose, so a gate that has left the screen stops counting
    // starts.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_START) starts++ }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    var unlocked by remember(starts) { mutableStateOf(FinanceLock.unlocked) }
    if (unlocked) { content(); return }

    var pin by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // hasPin is read on every recomposition. Once setPin succeeds this turns false, but open() has
    // already let the content through.
    val firstVisit = !lock.hasPin()
    // The shared flag lets later starts and other gates see the unlock. The local state makes this
    // gate recompose at once.
    fun open() { FinanceLock.unlocked = true; unlocked = true }

    Heading("Finanzen")
    Text(if (firstVisit) "Lege eine PIN fest. Sie schützt deine Buchungen und Belege auf diesem Handy."
        else "Die Finanzen sind gesperrt.", color = secondaryText, fontSize = 13.sp)
    // Non-digits are dropped as they are typed. Any message from setPin being rejected therefore
    // comes from a PIN shorter than four digits.
    OutlinedTextField(pin, { pin = it.filter(Char::isDigit); error = null }, Modifier.fillMaxWidth(), singleLine = true,
        colors = fieldColors(), label = { Text(if (firstVisit) "Neue PIN (mindestens 4 Ziffern)" else "PIN") },
        visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
    if (firstVisit) OutlinedTextField(repeat, { repeat = it.filter(Char::isDigit); error = null }, Modifier.fillMaxWidth(), singleLine = true,
        colors = fieldColors(), label = { Text("PIN wiederholen") },
        visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }
    PrimaryButton(if (firstVisit) "PIN festlegen" else "Entsperren") {
        // The branches are checked in order. A mismatch between the two entries is caught before
        // setPin, so nothing is stored. For "123" typed twice, the entries match but setPin
        // rejects the length and stores nothing. A wrong PIN on a later visit also empties the
        // field.
        when {
            firstVisit && pin != repeat -> error = "Die beiden PINs stimmen nicht überein."
            firstVisit && !lock.setPin(pin) -> error = "Die PIN braucht mindestens 4 Ziffern."
            firstVisit -> open()
            lock.check(pin) -> open()
            else -> { error = "Falsche PIN."; pin = "" }
        }
    }
    // BiometricPrompt needs a FragmentActivity. When the unwrapped context is not one, the
    // fingerprint button does not appear.
    val activity = ctx.fnActivity() as? FragmentActivity
    val canFingerprint = !firstVisit && activity != null &&
        BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    if (canFingerprint) SecondaryButton("Mit Fingerabdruck entsperren") {
        // Only success is handled. A failure, or a tap on "PIN eingeben", leaves the gate locked
        // with the PIN field still available. open() runs on the main executor.
        BiometricPrompt(activity!!, ContextCompat.getMainExecutor(ctx), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = open()
        }).authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("Finanzen entsperren")
            .setNegativeButtonText("PIN eingeben").build())
    }
}

@Composable
fun FinanceScreen(projects: List<VideoProject>, scanFirst: Boolean, onScanned: () -> Unit) {
    val ctx = LocalContext.current
    val store = remember { FinanceStore(ctx) }
    val scope = rememberCoroutineScope()
    // Increasing version is the only way the list re-reads the store. bookings is store.all()
    // sorted by date string, newest first. This sorts by calendar date because dates are stored as
    // ISO text.
    var version by remember { mutableIntStateOf(0) }
    val bookings = remember(version) { store.all().sortedByDescending { it.date } }
    var editing by remember { mutableStateOf<Pair<Booking, Boolean>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // These are kept as MutableState objects rather than delegated variables, so scanDraft
    // receives the state itself and can read or set it.
    val scanLink = remember { mutableStateOf("Notes") }
    val scanProject = remember { mutableStateOf("") }
    // The list holds the four-character year prefix of every booking plus the current year,
    // without repeats and newest first. Bookings in 2024 and 2025 viewed in 2026 give 2026, 2025,
    // 2024. The current year is therefore always there to be selected.
    val years = remember(bookings) { (bookings.map { it.date.take(4) } + todayIso().take(4)).filter { it.length == 4 }.distinct().sortedDescending() }
    var year by remember { mutableStateOf(todayIso().take(4)) }

    // The system picker hands back a photo or a PDF; scanDraft turns it into a draft booking.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A file counts as a PDF when its MIME type says so or its name ends in ".pdf", in any
        // letter case.
        val pdf = ctx.contentResolver.getType(uri) == "application/pdf" || uri.toString().endsWith(".pdf", true)
        message = "Beleg wird gelesen …"
        scope.launch {
            // Reading the receipt runs on the IO dispatcher. A draft opens in the editor as a new
            // booking, and the progress message is cleared on success.
            val draft = withContext(Dispatchers.IO) { scanDraft(store, "out", pdf, ctx, uri, scanLink, scanProject) }
            message = if (draft == null) "Der Beleg konnte nicht gelesen werden." else null
            draft?.let { editing = it to true }
        }
    }
    val scan = { picker.launch(arrayOf("image/*", "application/pdf")) }
    // This is keyed on scanFirst, so it runs when the screen appears and again only if the flag
    // changes. onScanned is reported before the picker opens.
    DisposableEffect(scanFirst) {
        if (scanFirst) { onScanned(); scan() }
        onDispose {}
    }

    // While a booking is being edited, the editor replaces the whole list. Save and delete both
    // change the store and increase version, so the list reloads when the editor closes.
    editing?.let { (b, isNew) ->
        BookingEditor(b, isNew, projects,
            onSave = { store.put(it); version++; editing = null },
            onDelete = { store.delete(it.id); version++; editing = null },
            onCancel = { editing = null })
        return
    }

    // The sums cover every booking in the store, not only the year chosen for the report.
    val income = bookings.filter { it.kind == "in" }.sumOf { it.cents }
    val expenses = bookings.filter { it.kind == "out" }.sumOf { it.cents }
    Heading("Finanzen")
    Card {
        Text("Einnahmen: ${formatMoney(income)}", color = moss, fontSize = 15.sp)
        Text("Ausgaben: ${formatMoney(expenses)}", color = errorColor, fontSize = 15.sp)
        Text("Saldo: ${formatMoney(income - expenses)}", color = warmWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    PrimaryButton("＋ Einnahme") { editing = store.newBooking("in") to true }
    PrimaryButton("＋ Ausgabe") { editing = store.newBooking("out") to true }
    Label("Beleg scannen (Foto oder PDF): Betrag, Datum und Empfänger werden vorgeschlagen.")
    ChipRow(listOf("Notes", "Creator"), scanLink.value) { scanLink.value = it }
    SecondaryButton("🧾 Beleg scannen") { scan() }
    message?.let { Text(it, color = secondaryText, fontSize = 13.sp) }

    Label("Jahresbericht")
    ChipRow(years, year) { year = it }
    // Only a failure while creating the PDF becomes a message, because sharing runs in onSuccess
    // outside runCatching. The lambda turns a project id into its title, or null when no project
    // matches.
    SecondaryButton("Jahresbericht $year als PDF teilen") {
        runCatching { createYearReportPdf(ctx, year, bookings) { id -> projects.find { it.id == id }?.title } }
            .onSuccess { shareReportPdf(ctx, it) }
            .onFailure { message = "Der Bericht konnte nicht erstellt werden." }
    }

    if (bookings.isEmpty()) Card { Text("Noch keine Buchungen.", color = secondaryText, fontSize = 13.sp) }
    bookings.forEach { b ->
        ListRow(b.purpose.ifBlank { b.party.ifBlank { b.category } },
            listOf(formatDate(b.date), b.party, b.category).filter { it.isNotBlank() }.joinToString(" · "),
            (if (b.kind == "in") "+ " else "− ") + formatMoney(b.cents)) { editing = b to false }
    }
}

@Composable
private fun BookingEditor(
    initial: Booking, isNew: Boolean, projects: List<VideoProject>,
    onSave: (Booking) -> Unit, onDelete: (Booking) -> Unit, onCancel: () -> Unit,
) {
    val ctx = LocalContext.current
    // An amount of zero or less opens as an empty field instead of "0". A blank link defaults to
    // "Notes".
    var amount by remember { mutableStateOf(if (initial.cents > 0) plainAmount(initial.cents) else "") }
    var date by remember { mutableStateOf(formatDate(initial.date)) }
    var party by remember { mutableStateOf(initial.party) }
    var category by remember { mutableStateOf(initial.category) }
    var purpose by remember { mutableStateOf(initial.purpose) }
    var link by remember { mutableStateOf(initial.link.ifBlank { "Notes" }) }
    var projectId by remember { mutableStateOf(initial.projectId) }
    var error by remember { mutableStateOf<String?>(null) }
    // The receipt image is loaded once for each receipt value. A blank value shows no image.
    val receipt = remember(initial.receipt) { initial.receipt.takeIf { it.isNotBlank() }?.let { loadReceiptBitmap(ctx, it) } }

    TextButton(onCancel) { Text("‹ Zurück", color = secondaryText, fontSize = 13.sp) }
    Heading(if (initial.kind == "in") "Einnahme" else "Ausgabe")
    OutlinedTextField(amount, { amount = it; error = null }, Modifier.fillMaxWidth(), singleLine = true, colors = fieldColors(),
        label = { Text("Betrag in Euro") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    DateField("Datum", date) { date = it; error = null }
    OutlinedTextField(party, { party = it }, Modifier.fillMaxWidth(), singleLine = true, colors = fieldColors(),
        label = { Text(if (initial.kind == "in") "Von wem" else "An wen") })
    Label("Kategorie")
    ChipRow(if (initial.kind == "in") incomeCategories else expenseCategories, category) { category = it }
    OutlinedTextField(purpose, { purpose = it }, Modifier.fillMaxWidth(), singleLine = true, colors = fieldColors(),
        label = { Text("Zweck") })
    Label("Bereich")
    ChipRow(listOf("Notes", "Creator"), link) { link = it }
    if (projects.isNotEmpty()) {
        Label("Videoprojekt")
        ProjectChipRow("Kein Projekt", projects, projectId) { projectId = it }
    }
    receipt?.let {
        Label("Beleg")
        Image(it.asImageBitmap(), "Beleg", Modifier.fillMaxWidth().height(220.dp))
    }
    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }
    PrimaryButton("Speichern") {
        // The amount is checked before the date, so only one message shows at a time. initial.copy
        // keeps the id, kind and receipt exactly as they were.
        val cents = parseAmountCents(amount)
        val iso = parseDeDate(date)
        when {
            cents == null -> error = "Bitte einen Betrag eingeben, zum Beispiel 12,34."
            iso == null -> error = "Bitte das Datum so eingeben: 05.12.2026."
            else -> onSave(initial.copy(cents = cents, date = iso, party = party.trim(), category = category,
                purpose = purpose.trim(), link = link, projectId = projectId))
        }
    }
    // Only an existing booking can be deleted, and onDelete receives the unedited initial.
    if (!isNew) DeleteButton("Buchung löschen", "Die Buchung und ihr Beleg werden endgültig gelöscht.") { onDelete(initial) }
}
