@file:JvmName("CalendarStoreKt")

package de.lanveria.fieldnotes

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * This order sets the order of dates in rows and events. Keys are persisted, and labels match old
 * "kind" values.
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
                // The "e:" prefix keeps plan entry ids apart from project entries, which use "p:".
                CalendarEvent("e:${plan.id}:$key", plan.title, it, label, plan.projectId, plan.note, plan.done, plan.updatedAt)
            }
        }
    }

/**
 * Each access builds a fresh formatter, so no instance is shared. Non-lenient parsing rejects
 * dates like 31.02.2024.
 */
private val isoFormat: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).apply { isLenient = false }
private val deFormat: SimpleDateFormat get() = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).apply { isLenient = false }

fun todayIso(): String = isoFormat.format(Date())

/**
 * A four-digit year is required, so "5.3.2024" becomes "2024-03-05". Invalid input gives null.
 */
fun parseDeDate(text: String): String? =
    if (!text.trim().matches(Regex("""\d{1,2}\.\d{1,2}\.\d{4}"""))) null
    else runCatching { isoFormat.format(deFormat.parse(text.trim())) }.getOrNull()

/**
 * "2024-03-05" becomes "05.03.2024". Unparseable text is returned unchanged.
 */
fun formatDate(iso: String): String =
    runCatching { deFormat.format(isoFormat.parse(iso)) }.getOrDefault(iso)

/** Einzelne Kalendereinträge aus den Projektterminen, einer je gesetztem Datum. */
fun projectEventsOf(projects: List<VideoProject>): List<CalendarEvent> =
    projects.flatMap { project ->
        projectDateKeys.mapNotNull { (key, label) ->
            project.dates[key]?.let {
                CalendarEvent("p:${project.id}:$key", project.title.ifBlank { "Ohne Titel" }, it, label, null, "", project.status == ProjectStatus.PUBLISHED, project.updatedAt)
            }
        }
    }
