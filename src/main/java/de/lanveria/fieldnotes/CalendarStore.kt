/*
 * Stores calendar plans as a JSON array in the app's files directory and turns them, together with
 * video projects, into overview rows and single dated events. Reading converts older entries that
 * held one date and a kind into the current map from phase key to date. Each put or delete first
 * reads all plans in strict mode and then rewrites the whole file, so a failed read throws before
 * anything is written. Helper functions convert between ISO strings like 2024-03-05 and German
 * ones like 05.03.2024.
 */
package de.lanveria.fieldnotes

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Reine Kalenderplanungen in eigener Datei. */
class CalendarStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "fieldnotes_calendar.json")

    /**
     * Any read or parse failure, including a corrupt file or an entry without "id", yields an
     * empty list instead of an exception. With strict, as put and delete read, the failure is
     * thrown, so no write replaces a file that could not be read.
     */
    fun plans(strict: Boolean = false): List<CalendarPlan> = runCatching {
        // If the file does not exist yet, the result is an empty list, so the first put creates
        // it.
        if (!file.exists()) return@runCatching emptyList()
        val arr = JSONArray(file.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Migration: altes Format {date, kind} -> dates-Map
            val dates = o.optJSONObject("dates")?.let { d ->
                calendarPhases.mapNotNull { (key, _) ->
                    d.optString(key).takeIf { it.isNotBlank() }?.let { key to it }
                }.toMap()
            } ?: run {
                // Old entries stored the phase label, so the match is against the label. For
                // example, "Dreh" becomes key "dreh", and any unknown kind falls back to
                // "sonstiges".
                val oldKind = o.optString("kind")
                val key = calendarPhases.firstOrNull { it.second == oldKind }?.first ?: "sonstiges"
                val date = o.optString("date").takeIf { it.isNotBlank() }
                // An old entry without a date gets an empty map, which excludes it from
                // calendarRows and gives it no events.
                if (date == null) emptyMap() else mapOf(key to date)
            }
            CalendarPlan(
                id = o.getString("id"),
                title = o.optString("title"),
                dates = dates,
                projectId = o.optString("projectId").takeIf { it.isNotBlank() },
                note = o.optString("note"),
                done = o.optBoolean("done"),
                updatedAt = o.optLong("updatedAt"),
            )
        }
    }.getOrElse { if (strict) throw it else emptyList() }

    /**
     * updatedAt stays 0 until put stamps the current time.
     */
    fun newPlan() = CalendarPlan(UUID.randomUUID().toString(), "", emptyMap(), null, "", false, 0L)

    fun put(e: CalendarPlan) {
        // Any plan with the same id is removed and the new copy is appended, so an edited plan
        // moves to the end of the stored order.
        val all = plans(strict = true).filterNot { it.id == e.id } + e.copy(updatedAt = System.currentTimeMillis())
        write(all)
    }

    fun delete(id: String) {
        write(plans(strict = true).filterNot { it.id == id })
    }

    private fun write(all: List<CalendarPlan>) {
        val arr = JSONArray()
        all.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("id", item.id); put("title", item.title)
                    // A null projectId is stored as an empty string, which plans() reads back as
                    // null.
                    put("projectId", item.projectId ?: ""); put("note", item.note)
                    put("done", item.done); put("updatedAt", item.updatedAt)
                    // Only the "dates" object is written, so a migrated old entry is saved in the
                    // new format on its next write.
                    put("dates", JSONObject().apply { item.dates.forEach { (k, v) -> put(k, v) } })
                },
            )
        }
        // The JSON goes to a sibling .tmp file first and is then renamed onto the target, instead
        // of being written into the target directly.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file)
    }
}

/**
 * These are pairs of stored key and display label. The list order sets the order of dates in rows
 * and of events per plan.
 */
val calendarPhases = listOf(
    "idee" to "Idee",
    "dreh" to "Dreh",
    "schnitt" to "Schnitt",
    "veroeffentlichung" to "Veröffentlichung",
    "sonstiges" to "Sonstiges",
)

/** Übersicht (terminierte Projekte + Pläne); Projekte über ihren aktuellen Stand + Status. */
fun calendarRows(plans: List<CalendarPlan>, projects: List<VideoProject>): List<CalRow> =
    plans.filter { it.dates.isNotEmpty() }.map { plan ->
        CalRow("e:${plan.id}", plan.title, projects.find { it.id == plan.projectId }?.title.orEmpty(),
            calendarPhases.mapNotNull { (k, label) -> plan.dates[k]?.let { label to it } }, plan.done)
    } + projects.filter { it.dates.isNotEmpty() && plans.none { pl -> pl.projectId == it.id && pl.dates.isNotEmpty() } }.map { pr ->
        CalRow("p:${pr.id}", pr.title.ifBlank { "Ohne Titel" }, "Projekt",
            projectDateKeys.mapNotNull { (k, label) -> pr.dates[k]?.let { label to it } }, pr.status == ProjectStatus.PUBLISHED)
    }

/** Einzelne Kalendereinträge aus den Plänen, einer je gesetzter Phase. */
fun entriesOf(plans: List<CalendarPlan>): List<CalendarEvent> =
    plans.flatMap { plan ->
        calendarPhases.mapNotNull { (key, label) ->
            plan.dates[key]?.let {
                // The id combines plan id and phase key, e.g. "e:abc:dreh", so every phase is
                // distinct. The "p:" prefix keeps project events apart.
                CalendarEvent("e:${plan.id}:$key", plan.title, it, label, plan.projectId, plan.note, plan.done, plan.updatedAt)
            }
        }
    }

/**
 * Each access builds a new formatter, so no instance is shared between calls. Non-lenient parsing
 * rejects dates like 31.02.2024.
 */
private val isoFormat: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).apply { isLenient = false }
private val deFormat: SimpleDateFormat get() = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).apply { isLenient = false }

fun todayIso(): String = isoFormat.format(Date())

/**
 * The regex first enforces the whole d.m.yyyy shape, so trailing text is refused. For example,
 * "5.3.2024" becomes "2024-03-05".
 */
fun parseDeDate(text: String): String? =
    if (!text.trim().matches(Regex("""\d{1,2}\.\d{1,2}\.\d{4}"""))) null
    else runCatching { isoFormat.format(deFormat.parse(text.trim())) }.getOrNull()

/**
 * "2024-03-05" becomes "05.03.2024", and unparseable input is returned unchanged.
 */
fun formatDate(iso: String): String =
    runCatching { deFormat.format(isoFormat.parse(iso)) }.getOrDefault(iso)

/** Einzelne Kalendereinträge aus den Projektterminen, einer je gesetztem Datum. */
fun projectEventsOf(projects: List<VideoProject>): List<CalendarEvent> =
    projects.flatMap { project ->
        projectDateKeys.mapNotNull { (key, label) ->
            project.dates[key]?.let {
                // Project events have no projectId and an empty note. They count as done only when
                // the project is PUBLISHED.
                CalendarEvent("p:${project.id}:$key", project.title.ifBlank { "Ohne Titel" }, it, label, null, "", project.status == ProjectStatus.PUBLISHED, project.updatedAt)
            }
        }
    }
