/*
 * Root screen of the app: it keeps the current screen, a back stack, the item handed to that
 * screen and a version counter, and draws whichever screen is current. Lists read their stores
 * inside remember(v), so bumping version after any write makes them read again. go pushes the
 * screen being left and sets the item; back pops it and clears the item; saved bumps version and
 * then goes back. Requests from outside (a reminder tap, shared text, a map request) are read from
 * shared holders, cleared, and turned into a go. Until a mode is stored, only the mode picker
 * shows; after that come the drawer, header and scrolling column, with the tour spotlight drawn
 * above everything.
 */
package de.lanveria.fieldnotes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The app's navigator: the current [Screen] and the item being edited, the header with the menu
 * and the section switcher, the drawer, the tour, and one `when` that shows the screen's children
 * inside one vertically scrolling column.
 */
@Composable
fun App() {
    val ctx = LocalContext.current
    // The mode store is created once per composition; its read value seeds the mode state below,
    // and null there means no mode has been picked yet.
    val modeStore = remember { ModeStore(ctx) }
    // Kept as a MutableState object rather than a delegate, because the same object is handed to
    // SettingsScreen, which can change the mode directly.
    val mode = remember { mutableStateOf(modeStore.read()) }
    var screen by remember { mutableStateOf(Screen.HOME) }
    // Back stack: each go appends the screen being left, and back removes the last one.
    val history = remember { mutableStateListOf<Screen>() }
    // The item handed to the current screen, typed Any? so each branch casts it to what it
    // expects: a Spot, Entry, Appt, ShopList, Rec, LifeProject, Sighting, Idea, VideoProject,
    // CalendarPlan, AnalyticsEntry or GearPrefill, or a String for the map focus and the finance
    // scan flag. Branches that use a hard `as` cast need an item of exactly that type.
    var editing by remember { mutableStateOf<Any?>(null) }
    // True only when go was called with new = true, and passed to the editors together with the
    // item.
    var isNew by remember { mutableStateOf(false) }
    // Decides whether ENTRY_EDIT edits a note or a task, so every path into ENTRY_EDIT sets it
    // first.
    var entryKind by remember { mutableStateOf(EntryKind.NOTE) }
    // Decides which record kind RECORDS and RECORD_EDIT show; openRecords and the order paths set
    // it before navigating.
    var recordKind by remember { mutableStateOf(recordKinds.first()) }
    // Bumped after every write, so the lists below read their stores again.
    var version by remember { mutableIntStateOf(0) }
    // Bumped by every sync, so the sync screens read their state again.
    val syncRoundState = remember { mutableIntStateOf(0) }
    // The state object itself is kept in syncRoundState so that syncAfterChange can bump it from a
    // coroutine, while composition reads it through this delegate.
    var syncRound by syncRoundState
    // A spot save that would overwrite a version the sync brought in meanwhile waits for an answer.
    var staleSave by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Null means the tour is hidden; otherwise it is an index into fieldNotesTourSteps.
    var tourStep by remember { mutableStateOf<Int?>(null) }
    // Maps each tour target key to its bounds in root coordinates; tourModifier fills it as tagged
    // views are laid out.
    val tourBounds = remember { mutableStateMapOf<String, Rect>() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Used to open and close the drawer and to run a sync after a change without holding up
    // navigation.
    val scope = rememberCoroutineScope()
    // One scroll state is shared by every screen in the main column, which is why a screen change
    // scrolls it back to the start.
    val mainScroll = rememberScrollState()

    // The stores are created once from the context and stay the same across recompositions; each
    // screen branch reads from them when v changes.
    val spotStore = remember { SpotStore(ctx) }
    val entryStore = remember { EntryStore(ctx) }
    val apptStore = remember { AppointmentStore(ctx) }
    val shopStore = remember { ShoppingStore(ctx) }
    val recordStore = remember { RecordStore(ctx) }
    val lifeStore = remember { LifeProjectStore(ctx) }
    val sightingStore = remember { SightingStore(ctx) }
    val markStore = remember { MapMarkStore(ctx) }
    val creatorStore = remember { CreatorStore(ctx) }
    val financeStore = remember { FinanceStore(ctx) }
    val calendarStore = remember { CalendarStore(ctx) }
    val analyticsStore = remember { AnalyticsStore(ctx) }
    // One gear loader is shared by the gear overview and the project editor.
    val gearLoader = remember { GearLoader(AccountRepository(ctx), GearCache(ctx)) }
    // A newer version named by the update check, once at start.
    var newerVersion by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the check runs once when App enters composition; a non-null result shows
    // the download card in the main column.
    LaunchedEffect(Unit) {
        newerVersion = fetchNewerAppVersion(ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty())
    }

    // The current screen is pushed before the switch, so back returns to it; the item is replaced
    // even when null, and new defaults to false.
    fun go(to: Screen, item: Any? = null, new: Boolean = false) {
        history.add(screen)
        editing = item; isNew = new; screen = to
    }
    // With an empty back stack this falls back to HOME; the item is cleared, and isNew is left as
    // it is because every go sets it again.
    fun back() {
        screen = history.removeLastOrNull() ?: Screen.HOME
        editing = null
    }
    // version is bumped before going back, so the screen being returned to reads its store again.
    fun saved() { version++; back() }
    // Spots and sightings go to the account right after a change, while sync is on.
    fun savedAndSynced() { saved(); if (FieldNotesSync.enabled(ctx)) scope.launch { syncAfterChange(ctx, syncRoundState) } }
    // The key must match an entry in recordKinds, because first throws when nothing matches.
    fun openRecords(key: String) { recordKind = recordKinds.first { it.key == key }; go(Screen.RECORDS) }

    // Runs on every screen change, since all screens share mainScroll and would otherwise open at
    // the previous screen's scroll position.
    LaunchedEffect(screen) { scrollToStart(mainScroll) }
    // Enabled everywhere except HOME with an empty back stack; there, system back is passed on
    // instead of being handled here.
    BackHandler(enabled = screen != Screen.HOME || history.isNotEmpty()) { back() }

    // A reminder's tap opens its appointment; text shared into the app opens a new music record.
    val openApptId = ShareInbox.openApptId
    LaunchedEffect(openApptId) {
        // The holder is cleared before navigating so the same id is not handled twice; an id with
        // no matching appointment leads nowhere.
        if (openApptId == null) return@LaunchedEffect
        ShareInbox.openApptId = null
        apptStore.all().find { it.id == openApptId }?.let { go(Screen.APPT_EDIT, it) }
    }
    // Shared text is consumed the same way: read, cleared, then turned into a new record.
    val shared = ShareInbox.text
    LaunchedEffect(shared) {
        if (shared == null) return@LaunchedEffect
        ShareInbox.text = null
        // Takes the first http or https link, which runs up to the next whitespace.
        val link = Regex("https?://\\S+").find(shared)?.value.orEmpty()
        // The title is the first non-blank trimmed line left after the link is removed, so a title
        // line followed by a link line gives that title and that link.
        val title = shared.replace(link, "").lines().map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
        // recordKind has to be the musik kind so that the record editor shows that kind's form.
        recordKind = recordKinds.first { it.key == "musik" }
        // copy replaces the whole values map of the new record with just the title and source
        // keys, and the record is opened as new.
        go(Screen.RECORD_EDIT, recordStore.newRec("musik").copy(values = mapOf("titel" to title, "quelle" to link)), true)
    }
    // RouteButtons ask for the map at a point.
    val navKey = NavRequest.key
    // The key becomes the editing item, and the MAP branch reads it back as its String focus.
    LaunchedEffect(navKey) {
        if (navKey == null) return@LaunchedEffect
        NavRequest.key = null
        go(Screen.MAP, navKey)
    }
    // The drawer is open exactly during the tour steps that point into it.
    LaunchedEffect(tourStep) {
        // This also closes the drawer when the tour ends, because a null step falls into the close
        // branch.
        if (tourStep?.let { fieldNotesTourSteps[it].openDrawer } == true) drawerState.open() else drawerState.close()
    }

    // Provided as LocalTourModifier, so the header and the drawer items can tag themselves; each
    // tagged view writes its root bounds under its key every time it is positioned.
    val tourModifier: (String) -> Modifier = { key ->
        Modifier.onGloballyPositioned { tourBounds[key] = it.boundsInRoot() }
    }
    // Read once per composition: null shows the mode picker, and any other value shows the drawer
    // and the screens.
    val currentMode = mode.value

    MaterialTheme(colorScheme = darkColorScheme(primary = copper, background = background, surface = cardColor)) {
        CompositionLocalProvider(LocalTourModifier provides tourModifier) {
            Box(Modifier.fillMaxSize().background(background)) {
                // With no stored mode, the picker replaces the whole UI.
                if (currentMode == null) {
                    ModePicker { picked ->
                        modeStore.write(picked)
                        mode.value = picked
                        // After a pick the back stack is cleared, HOME is shown and the tour
                        // starts at its first step.
                        history.clear(); screen = Screen.HOME
                        tourStep = 0
                    }
                } else ModalNavigationDrawer(
                    drawerState = drawerState,
                    drawerContent = {
                        ModalDrawerSheet(drawerContainerColor = cardColor) {
                            // The drawer content scrolls on its own, separately from the main
                            // column.
                            Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
                                // After a choice the drawer closes.
                                val item = @Composable { label: String, action: () -> Unit ->
                                    DrawerItem(label) { scope.launch { CloseMainDrawer(drawerState)() }; action() }
                                }
                                // Start clears the back stack instead of pushing, so system back
                                // from HOME afterwards is passed on.
                                item("Start") { history.clear(); screen = Screen.HOME }
                                item("Spots") { go(Screen.SPOTS) }
                                item("Karte") { go(Screen.MAP) }
                                item("Sichtungen") { go(Screen.SIGHTINGS) }
                                // The list branch works out its kind from the screen, but
                                // entryKind is set here as well for any editor opened from it.
                                item("Notizen") { entryKind = EntryKind.NOTE; go(Screen.NOTES) }
                                item("Aufgaben") { entryKind = EntryKind.TASK; go(Screen.TASKS) }
                                item("Bestellungen") { openRecords("bestellungen") }
                                item("Einkauf") { go(Screen.LISTS) }
                                item("Termine") { go(Screen.APPTS) }
                                item("Archiv") { go(Screen.NOTES_ARCHIVE) }
                                // Creator mode adds the creator screens and one item per remaining
                                // record kind.
                                if (currentMode == AppMode.CREATOR) {
                                    item("Ideen") { go(Screen.IDEAS) }
                                    item("Projekte") { go(Screen.PROJECTS) }
                                    item("Kalender") { go(Screen.CALENDAR) }
                                    item("Veröffentlichungen") { go(Screen.PUBLISH) }
                                    item("Analytics") { go(Screen.ANALYTICS) }
                                    // bestellungen is left out because it already has its own item
                                    // above.
                                    recordKinds.filter { it.key != "bestellungen" }.forEach { k -> item(k.title) { openRecords(k.key) } }
                                }
                                item("Meine Ausrüstung") { go(Screen.GEAR) }
                                // Restarts the tour at its first step and stays on the current
                                // screen.
                                item("Einführung") { tourStep = 0 }
                                item("Einstellungen") { go(Screen.SETTINGS) }
                                item("Update-Infos") { go(Screen.UPDATES) }
                            }
                        }
                    },
                ) {
                    Column(Modifier.fillMaxSize()) {
                        // The finance screen shows Finanzen as the active section; every other
                        // screen shows the current mode's title.
                        Header(
                            active = if (screen == Screen.FINANCE) "Finanzen" else currentMode.title,
                            onMenu = { scope.launch { toggleDrawer(drawerState) } },
                            onSection = { label ->
                                if (label == "Finanzen") go(Screen.FINANCE)
                                else AppMode.entries.first { it.title == label }.let { m ->
                                    modeStore.write(m); mode.value = m
                                    // Picking a mode while on FINANCE leaves it by popping back to
                                    // the screen before it.
                                    if (screen == Screen.FINANCE) back()
                                }
                            },
                        )
                        Column(
                            Modifier.fillMaxSize().verticalScroll(mainScroll).padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Snapshot of version: every remember(v) below reads its store again
                            // when a write bumps it.
                            val v = version
                            // A background sync may change any store, so both the sync screens and
                            // the lists are refreshed.
                            AutoSync { syncRound++; version++ }
                            SyncQuestions(syncRound, onOpenSettings = { go(Screen.SETTINGS) }, onChanged = { version++ })
                            // Recomputed only when syncRound or v changes, and true only when
                            // there is a session and FieldNotesSync still needs consent.
                            val askConsent = remember(syncRound, v) { AccountRepository(ctx).hasSession() && FieldNotesSync.needsConsent(ctx) }
                            // Answering stores the sync mode and bumps syncRound, which recomputes
                            // askConsent and hides the dialog.
                            if (askConsent) SyncConsentDialog { on -> FieldNotesSync.setMode(ctx, on); syncRound++ }
                            newerVersion?.let { newer ->
                                val uriHandler = LocalUriHandler.current
                                Card {
                                    Text("Version $newer ist verfügbar.", color = copperLight, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    SecondaryButton("Neue Version herunterladen") { uriHandler.openUri(FIELD_NOTES_DOWNLOAD_URL) }
                                }
                            }
                            // staleSave is cleared before the held save runs, so the dialog
                            // closes; that save goes back on its own through savedAndSynced.
                            // Discarding drops the edit, rereads the lists and goes back.
                            staleSave?.let { save ->
                                StaleSaveDialog(onSave = { staleSave = null; save() }, onDiscard = { staleSave = null; version++; back() })
                            }
                            when (screen) {
                                Screen.HOME -> {
                                    // Each count on the start screen is cached until v changes.
                                    val spots = remember(v) { spotStore.readAll() }
                                    val entries = remember(v) { entryStore.readAll() }
                                    val lists = remember(v) { shopStore.all() }
                                    val appts = remember(v) { apptStore.all() }
                                    val orders = remember(v) { recordStore.all().filter { it.kind == "bestellungen" } }
                                    val today = todayIso()
                                    // Appointment dates are compared with todayIso() as strings,
                                    // so this counts as date order only while both use the same
                                    // ISO form.
                                    val upcoming = appts.count { it.date >= today && !it.attended }
                                    // The archive count uses the same filters as NOTES_ARCHIVE:
                                    // done tasks, delivered or cancelled orders, appointments that
                                    // are not upcoming, and finished lists. For example, 5
                                    // appointments with 2 upcoming add 3.
                                    val archived = entries.count { it.kind == EntryKind.TASK && it.done } +
                                        orders.count { it.finished() } + (appts.size - upcoming) + lists.count { it.done() }
                                    StartScreen(
                                        mode = currentMode, spots = spots, entries = entries,
                                        onSpots = { go(Screen.SPOTS) },
                                        onNotes = { entryKind = EntryKind.NOTE; go(Screen.NOTES) },
                                        onTasks = { entryKind = EntryKind.TASK; go(Screen.TASKS) },
                                        shoppingCount = lists.count { !it.done() }, apptCount = upcoming,
                                        onAppts = { go(Screen.APPTS) },
                                        archiveCount = archived, onNotesArchive = { go(Screen.NOTES_ARCHIVE) },
                                        orderCount = orders.size,
                                        onShopping = { go(Screen.LISTS) },
                                        onOrders = { openRecords("bestellungen") },
                                        onAll = { go(Screen.ALL_ENTRIES) },
                                        lifeCount = remember(v) { lifeStore.all().size }, onLife = { go(Screen.LIFE) },
                                        onMap = { go(Screen.MAP) },
                                        sightingCount = remember(v) { sightingStore.all().size },
                                        onSightings = { go(Screen.SIGHTINGS) },
                                        onOpenHit = { hit -> openHit(hit, spots, entries, { entryKind = it }) { s, item -> go(s, item) } },
                                    )
                                }
                                Screen.ALL_ENTRIES -> {
                                    val spots = remember(v) { spotStore.readAll() }
                                    val entries = remember(v) { entryStore.readAll() }
                                    AllEntriesScreen(spots, entries, onBack = { back() }) { hit ->
                                        openHit(hit, spots, entries, { entryKind = it }) { s, item -> go(s, item) }
                                    }
                                }
                                // Adding passes a null spot with new = true, and SpotEditor works
                                // from that null.
                                Screen.SPOTS -> SpotsList(remember(v) { spotStore.readAll() }, onAdd = { go(Screen.SPOT_EDIT, null, true) }) {
                                    go(Screen.SPOT_EDIT, it)
                                }
                                Screen.SPOT_EDIT -> {
                                    // A safe cast, so null stands for a new spot.
                                    val spot = editing as? Spot
                                    SpotEditor(
                                        spot,
                                        onSave = { name, notes, level, breeding, lat, lon, place ->
                                            val save = { spotStore.save(spot, name, notes.orEmpty(), level, breeding, lat, lon, place.orEmpty()); savedAndSynced() }
                                            val stored = spot?.let { s -> spotStore.readAll().find { it.id == s.id } }
                                            if (stored != null && stored.updatedAt != spot.updatedAt) staleSave = save else save()
                                        },
                                        onCancel = { back() },
                                        onDelete = { spotStore.delete(it.id); savedAndSynced() },
                                        onShowOnMap = { go(Screen.MAP, "spot:${it.id}") },
                                    )
                                }
                                Screen.NOTES, Screen.TASKS -> {
                                    // NOTES and TASKS share one branch, and the kind comes from
                                    // the screen.
                                    val kind = if (screen == Screen.TASKS) EntryKind.TASK else EntryKind.NOTE
                                    EntryList(
                                        kind, remember(v) { entryStore.readAll().filter { it.kind == kind } },
                                        onAdd = { entryKind = kind; go(Screen.ENTRY_EDIT, null, true) },
                                        onOpen = { entryKind = kind; go(Screen.ENTRY_EDIT, it) },
                                        onToggle = { e, done -> entryStore.setDone(e, done); version++ },
                                        projects = remember(v) { creatorStore.projects() },
                                    )
                                }
                                Screen.ENTRY_EDIT -> {
                                    // Null for a new entry; entryKind, set before navigating,
                                    // tells the editor whether it is a note or a task.
                                    val entry = editing as? Entry
                                    EntryEditor(
                                        entryKind, entry, remember(v) { creatorStore.projects() },
                                        onSave = { title, body, due, repeat, category, projectId ->
                                            entryStore.save(entry, entryKind, title, body, due, repeat, category, projectId)
                                            saved()
                                        },
                                        onCancel = { back() },
                                        onDelete = { entryStore.delete(it.id); saved() },
                                    )
                                }
                                Screen.NOTES_ARCHIVE -> {
                                    // The appointment filter here is the exact opposite of the
                                    // upcoming count on the start screen.
                                    val today = todayIso()
                                    NotesArchive(
                                        doneTasks = remember(v) { entryStore.readAll().filter { it.kind == EntryKind.TASK && it.done } },
                                        finishedOrders = remember(v) { recordStore.all().filter { it.kind == "bestellungen" && it.finished() } },
                                        pastAppts = remember(v) { apptStore.all().filter { it.date < today || it.attended } },
                                        doneLists = remember(v) { shopStore.all().filter { it.done() } },
                                        onReopenTask = { entryStore.setDone(it, false); version++ },
                                        onOpenOrder = { recordKind = recordKinds.first { k -> k.key == "bestellungen" }; go(Screen.RECORD_EDIT, it) },
                                        onOpenAppt = { go(Screen.APPT_EDIT, it) },
                                        onOpenList = { go(Screen.LIST_EDIT, it) },
                                    )
                                }
                                // A fresh appointment is created when Add is tapped and handed to
                                // the editor as new.
                                Screen.APPTS -> AppointmentList(remember(v) { apptStore.all() }, onAdd = { go(Screen.APPT_EDIT, apptStore.newAppt(), true) }) {
                                    go(Screen.APPT_EDIT, it)
                                }
                                // The item must be an Appt; the hard cast throws on anything else.
                                Screen.APPT_EDIT -> AppointmentEditor(
                                    editing as Appt, isNew,
                                    onSave = { a ->
                                        // Reminders of the stored version are dropped before the new ones are set.
                                        apptStore.all().find { it.id == a.id }?.let { cancelReminders(ctx, it) }
                                        apptStore.put(a); scheduleReminders(ctx, a); saved()
                                    },
                                    onDelete = { a -> cancelReminders(ctx, a); apptStore.delete(a.id); saved() },
                                    onCancel = { back() },
                                )
                                Screen.LISTS -> ShoppingLists(
                                    remember(v) { shopStore.all() },
                                    onAdd = { go(Screen.LIST_EDIT, shopStore.newList(), true) },
                                    onScan = { go(Screen.FINANCE, "scan") },
                                    onOpen = { go(Screen.LIST_EDIT, it) },
                                    onCopy = { s ->
                                        val copy = shopStore.newList().copy(title = s.title, type = s.type, items = s.items.map { it.copy(done = false) })
                                        shopStore.put(copy); version++
                                        go(Screen.LIST_EDIT, copy)
                                    },
                                )
                                Screen.LIST_EDIT -> ShoppingEditor(
                                    editing as ShopList, isNew,
                                    onPersist = { shopStore.put(it); version++ },
                                    onSave = { shopStore.put(it); saved() },
                                    onDelete = { shopStore.delete(it.id); saved() },
                                    onCancel = { back() },
                                )
                                Screen.RECORDS -> RecordList(
                                    recordKind, remember(v, recordKind) { recordStore.all().filter { it.kind == recordKind.key } },
                                    remember(v) { creatorStore.projects() },
                                    onAdd = { go(Screen.RECORD_EDIT, recordStore.newRec(recordKind.key), true) },
                                    onOpen = { go(Screen.RECORD_EDIT, it) },
                                )
                                Screen.RECORD_EDIT -> RecordEditor(
                                    recordKind, editing as Rec, isNew, remember(v) { creatorStore.projects() },
                                    onSave = { r ->
                                        recordStore.put(r)
                                        if (r.kind == "bestellungen") financeStore.syncOrder(r)
                                        // An order saved as delivered opens the prefilled gear form.
                                        val delivered = r.values["status"] == "Geliefert" && (editing as Rec).values["status"] != "Geliefert"
                                        val prefill = if (r.kind == "bestellungen" && delivered) gearPrefill(r) else null
                                        saved()
                                        if (prefill != null) go(Screen.GEAR, prefill)
                                    },
                                    onDelete = { r ->
                                        recordStore.delete(r.id)
                                        if (r.kind == "bestellungen") financeStore.removeOrder(r.id)
                                        saved()
                                    },
                                    onCancel = { back() },
                                    onToGear = { r -> gearPrefill(r)?.let { go(Screen.GEAR, it) } },
                                )
                                Screen.LIFE -> LifeProjectList(remember(v) { lifeStore.all() }, onAdd = { go(Screen.LIFE_EDIT, lifeStore.newProject(), true) }) {
                                    go(Screen.LIFE_EDIT, it)
                                }
                                Screen.LIFE_EDIT -> LifeProjectEditor(
                                    editing as LifeProject, isNew,
                                    onSave = { lifeStore.put(it); saved() },
                                    onDelete = { lifeStore.delete(it.id); saved() },
                                    onCancel = { back() },
                                )
                                Screen.SIGHTINGS -> SightingList(
                                    remember(v) { sightingStore.all() }, remember(v) { spotStore.readAll() }, remember(v) { markStore.all() },
                                    onAdd = { go(Screen.SIGHTING_EDIT, sightingStore.newSighting(), true) },
                                    onOpen = { go(Screen.SIGHTING_EDIT, it) },
                                )
                                // The spot list is read at save time rather than taken from the
                                // cached list, so the lock applies to the latest stored spot.
                                Screen.SIGHTING_EDIT -> SightingEditor(
                                    editing as Sighting, isNew, remember(v) { spotStore.readAll() }, remember(v) { markStore.all() },
                                    onSave = { s ->
                                        sightingStore.put(s)
                                        // A protected species seen at a spot locks that spot, as the editor says.
                                        if (detectSpecies(s.species).isNotEmpty()) spotStore.readAll().find { it.id == s.spotId }
                                            ?.takeIf { it.level != ProtectionLevel.LOCKED }
                                            ?.let { spotStore.put(it.copy(level = ProtectionLevel.LOCKED, updatedAt = System.currentTimeMillis())) }
                                        savedAndSynced()
                                    },
                                    onDelete = { sightingStore.delete(it.id); savedAndSynced() },
                                    onCancel = { back() },
                                    onShowOnMap = { go(Screen.MAP, "sighting:${it.id}") },
                                )
                                // A focus string such as spot: or sighting: followed by an id can
                                // arrive as the editing item; anything that is not a String means
                                // no focus.
                                Screen.MAP -> MapScreen(
                                    remember(v) { spotStore.readAll() }, remember(v) { markStore.all() }, remember(v) { sightingStore.all() },
                                    focus = editing as? String,
                                    onSaveMark = { markStore.put(it); version++ },
                                    onDeleteMark = { markStore.delete(it.id); version++ },
                                    onOpenSpot = { go(Screen.SPOT_EDIT, it) },
                                )
                                // A manual sync refreshes both the sync state and the lists, while
                                // other settings changes refresh only the lists.
                                Screen.SETTINGS -> SettingsScreen(syncRound, mode, onSynced = { syncRound++; version++ }, onChanged = { version++ })
                                // The prefill is used only when the editing item is a GearPrefill;
                                // onPrefillUsed clears it once it has been applied.
                                Screen.GEAR -> GearOverview(gearLoader, editing as? GearPrefill, onPrefillUsed = { editing = null })
                                Screen.IDEAS -> IdeaList(remember(v) { creatorStore.ideas() }, onAdd = { go(Screen.IDEA_EDIT, creatorStore.newIdea(), true) }) {
                                    go(Screen.IDEA_EDIT, it)
                                }
                                Screen.IDEA_EDIT -> IdeaEditor(
                                    editing as Idea, isNew,
                                    onSave = { creatorStore.putIdea(it); saved() },
                                    onDelete = { creatorStore.deleteIdea(it.id); saved() },
                                    onToProject = { idea ->
                                        creatorStore.putIdea(idea)
                                        val project = creatorStore.ideaToProject(idea)
                                        saved()
                                        go(Screen.PROJECT_EDIT, project)
                                    },
                                    onCancel = { back() },
                                )
                                Screen.PROJECTS -> ProjectList(remember(v) { creatorStore.projects() }, onAdd = { go(Screen.PROJECT_EDIT, creatorStore.newProject(), true) }) {
                                    go(Screen.PROJECT_EDIT, it)
                                }
                                Screen.PROJECT_EDIT -> ProjectEditor(
                                    editing as VideoProject, isNew, remember(v) { spotStore.readAll() }, remember(v) { sightingStore.all() }, gearLoader,
                                    onSave = { creatorStore.putProject(it); saved() },
                                    onDelete = { creatorStore.deleteProject(it.id); saved() },
                                    onShowOnMap = { ref -> go(Screen.MAP, ref) },
                                    onCancel = { back() },
                                )
                                Screen.PUBLISH -> PublishList(remember(v) { creatorStore.projects() }) { go(Screen.PUBLISH_EDIT, it) }
                                Screen.PUBLISH_EDIT -> PublishEditor(editing as VideoProject, onSave = { creatorStore.putProject(it); saved() }, onCancel = { back() })
                                Screen.CALENDAR -> {
                                    val projects = remember(v) { creatorStore.projects() }
                                    val plans = remember(v) { calendarStore.plans() }
                                    // Rows from plans have ids starting with "e:"; all other rows
                                    // are looked up among the projects.
                                    CalendarScreen(calendarRows(plans, projects), onAdd = { go(Screen.CAL_EDIT, calendarStore.newPlan(), true) }) { row ->
                                        val id = row.id.substringAfter(':')
                                        if (row.id.startsWith("e:")) plans.find { it.id == id }?.let { go(Screen.CAL_EDIT, it) }
                                        else projects.find { it.id == id }?.let { go(Screen.PROJECT_EDIT, it) }
                                    }
                                }
                                Screen.CAL_EDIT -> CalendarEditor(
                                    editing as CalendarPlan, isNew, remember(v) { creatorStore.projects() },
                                    onSave = { calendarStore.put(it); saved() },
                                    onDelete = { calendarStore.delete(it.id); saved() },
                                    onToProject = { plan ->
                                        // The plan becomes a video project with its title, note and dates, and is removed.
                                        val keys = projectDateKeys.map { it.first }
                                        val project = creatorStore.newProject(title = plan.title, plan = plan.note)
                                            .copy(dates = plan.dates.filterKeys { it in keys })
                                        creatorStore.putProject(project)
                                        calendarStore.delete(plan.id)
                                        saved()
                                        go(Screen.PROJECT_EDIT, project)
                                    },
                                    onCancel = { back() },
                                )
                                Screen.ANALYTICS -> AnalyticsScreen(
                                    remember(v) { analyticsStore.all() }, remember(v) { creatorStore.projects() },
                                    onAdd = { go(Screen.ANALYTICS_EDIT, analyticsStore.newEntry(), true) },
                                    onOpen = { go(Screen.ANALYTICS_EDIT, it) },
                                )
                                Screen.ANALYTICS_EDIT -> AnalyticsEditor(
                                    editing as AnalyticsEntry, isNew, remember(v) { creatorStore.projects() },
                                    onSave = { analyticsStore.put(it); saved() },
                                    onDelete = { analyticsStore.delete(it.id); saved() },
                                    onCancel = { back() },
                                )
                                Screen.UPDATES -> UpdateInfoPage()
                                // The finance screen is drawn inside FinanceLockGate; it starts
                                // with a scan when the editing item is "scan", and onScanned
                                // clears that flag.
                                Screen.FINANCE -> FinanceLockGate {
                                    FinanceScreen(remember(v) { creatorStore.projects() }, scanFirst = editing == "scan", onScanned = { editing = null })
                                }
                                else -> Unit
                            }
                        }
                    }
                }
                // Drawn last inside the Box, so the spotlight lies above both the drawer and the
                // screens.
                tourStep?.let { step ->
                    FieldNotesTourSpotlight(
                        step = step,
                        targetBounds = fieldNotesTourSteps[step].target?.let { tourBounds[it] },
                        onBack = { tourStep = (step - 1).coerceAtLeast(0) },
                        onNext = { tourStep = if (step < fieldNotesTourSteps.lastIndex) step + 1 else null },
                        onDismiss = { tourStep = null },
                    )
                }
            }
        }
    }
}

/** Opens a search hit: a spot in its editor, a note or task in the entry editor. */
private fun openHit(
    hit: SearchHit, spots: List<Spot>, entries: List<Entry>,
    setKind: (EntryKind) -> Unit, open: (Screen, Any?) -> Unit,
) {
    // Only SPOT hits go to the spot editor; any other hit is looked up among the entries, and the
    // entry kind is set before it opens. A hit with no matching item opens nothing.
    if (hit.type == HitType.SPOT) spots.find { it.id == hit.id }?.let { open(Screen.SPOT_EDIT, it) }
    else entries.find { it.id == hit.id }?.let { setKind(it.kind); open(Screen.ENTRY_EDIT, it) }
}

/**
 * An order counts as finished when its status is either Geliefert or Storniert.
 */
private fun Rec.finished() = values["status"] == "Geliefert" || values["status"] == "Storniert"

/**
 * A list with no items is never done; 3 items that are all done count as done.
 */
private fun ShopList.done() = items.isNotEmpty() && items.all { it.done }

/** The gear form's prefill from a delivered order: only cameras, lenses and accessories become gear. */
private fun gearPrefill(r: Rec): GearPrefill? {
    // Any other art, or none at all, gives null, so no gear form opens.
    val type = when (r.values["art"]) {
        "Kamera" -> "camera"
        "Objektiv" -> "lens"
        "Zubehör" -> "accessory"
        else -> return null
    }
    // The product name is trimmed and used as the name; all record values are passed along with
    // it.
    return GearPrefill(type, r.values["produkt"].orEmpty().trim(), r.values)
}

/**
 * Draws the title row with the menu button and the section switcher, tagging both as tour targets.
 */
@Composable
private fun Header(active: String, onMenu: () -> Unit, onSection: (String) -> Unit) {
    val tour = LocalTourModifier.current
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight fills the row, pushing the menu button to the right edge.
            Text("Field Notes", color = warmWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("☰ Menü", color = copperLight, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = tour("header-menu").clickable(onClick = onMenu).padding(8.dp))
        }
        // The switcher gets its tour tag as a modifier, so the tour can point at it.
        SectionSwitcher(active, tour("section-switcher"), onSection)
    }
}

/**
 * Each drawer item is tagged for the tour as "drawer-" plus its label, and it never shows as
 * selected.
 */
@Composable
private fun DrawerItem(label: String, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label, fontSize = 15.sp) },
        selected = false,
        onClick = onClick,
        modifier = LocalTourModifier.current("drawer-$label").padding(horizontal = 12.dp),
        colors = NavigationDrawerItemDefaults.colors(unselectedTextColor = warmWhite, unselectedContainerColor = cardColor),
    )
}

/** First start: the user picks the mode; each mode shows its title and description. */
@Composable
private fun ModePicker(onPick: (AppMode) -> Unit) {
    // The picker scrolls on its own, since it replaces the main column until a mode is picked.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HeroBanner(modeLine = "Wie möchtest du Field Notes nutzen?")
        // One card is drawn for every AppMode entry, each with a button that picks that mode.
        AppMode.entries.forEach { m ->
            Card {
                Text(m.title, color = copperLight, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(m.description, color = secondaryText, fontSize = 13.sp)
                PrimaryButton("${m.title} wählen") { onPick(m) }
            }
        }
    }
}
