/*
 * Keeps all notes and tasks as one JSON array in an app-private file and rewrites the whole file
 * on every change. Each mutation reads the current list strictly, edits it by id and hands it to
 * write, so a file that fails to parse is never overwritten. Completing a repeating task calls
 * nextDue to move its due date. The lists below pair stored repeat keys with German labels.
 */
package de.lanveria.fieldnotes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EntryStore(context: Context) {
    /**
     * Using applicationContext keeps the store from holding an Activity; the file lives in
     * internal storage.
     */
    private val file = File(context.applicationContext.filesDir, "fieldnotes_entries.json")

    /**
     * Returns entries with the most recently updated first; a missing file gives an empty list.
     * With strict, as every write reads, a parse error is thrown instead of hidden.
     */
    fun readAll(strict: Boolean = false): List<Entry> {
        if (!file.exists()) return emptyList()
        return try {
            val array = JSONArray(file.readText())
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                Entry(
                    id = item.getString("id"),
                    kind = EntryKind.fromKey(item.optString("kind")),
                    title = item.optString("title"),
                    body = item.optString("body"),
                    done = item.optBoolean("done"),
                    createdAt = item.optLong("createdAt"),
                    updatedAt = item.optLong("updatedAt"),
                    due = item.optString("due"),
                    repeat = item.optString("repeat"),
                    category = item.optString("category"),
                    projectId = item.optString("projectId").ifBlank { null }
                )
            }.sortedByDescending { it.updatedAt }
        } catch (e: Exception) {
            // Any parse error, including one entry without an id, yields an empty list. A write
            // reads strictly, so it never replaces a file that could not be read.
            if (strict) throw e
            emptyList()
        }
    }

    /**
     * An existing entry keeps its id, kind, done flag and createdAt, so kind only matters for new
     * entries. Due, repeat, category and projectId always come from the arguments, so leaving them
     * out clears them.
     */
    fun save(existing: Entry?, kind: EntryKind, title: String, body: String, due: String = "", repeat: String = "", category: String = "", projectId: String? = null): Entry {
        val now = System.currentTimeMillis()
        val entry = Entry(
            id = existing?.id ?: UUID.randomUUID().toString(),
            kind = existing?.kind ?: kind,
            title = title.trim(),
            body = body.trim(),
            done = existing?.done ?: false,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
            due = due,
            repeat = repeat,
            category = category,
            projectId = projectId
        )
        // Dropping any entry with the same id before appending turns an edit into a replace. Order
        // does not matter because readAll sorts by updatedAt.
        write(readAll(strict = true).filterNot { it.id == entry.id } + entry)
        return entry
    }

    fun setDone(entry: Entry, done: Boolean) {
        val all = readAll(strict = true).map {
            if (it.id != entry.id) it
            else if (done && it.repeat.isNotBlank()) {
                it.copy(done = false, updatedAt = System.currentTimeMillis(), due = nextDue(it.due, it.repeat))
            } else it.copy(done = done, updatedAt = System.currentTimeMillis())
        }
        write(all)
    }

    fun delete(id: String) {
        write(readAll(strict = true).filterNot { it.id == id })
    }

    private fun write(entries: List<Entry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("kind", entry.kind.name)
                    .put("title", entry.title)
                    .put("body", entry.body)
                    .put("done", entry.done)
                    .put("createdAt", entry.createdAt)
                    .put("updatedAt", entry.updatedAt)
                    .put("due", entry.due)
                    .put("repeat", entry.repeat)
                    .put("category", entry.category)
                    .put("projectId", entry.projectId ?: "")
            )
        }
        // Overwrites the file with exactly the given list, so anything left out of it is lost.
        file.writeText(array.toString())
    }
}

val repeatChoices = listOf(
    "" to "Keine",
    "daily" to "Täglich",
    "weekly" to "Wöchentlich",
    "monthly" to "Monatlich"
)

val noteCategories = listOf(
    "Natur und Beobachtung", "Ideen", "Technik und Ausrüstung", "Orte", "Privat", "Sonstiges"
)

// Steps the due date forward by the repeat interval until it lies after today.
fun nextDue(due: String, repeat: String): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY)
    val cal = Calendar.getInstance()
    // A blank or unparsable due date leaves the calendar at now, so the next date is counted from
    // today.
    runCatching { if (due.isNotBlank()) cal.time = fmt.parse(due)!! }
    val field = when (repeat) {
        "daily" -> Calendar.DAY_OF_MONTH to 1
        "weekly" -> Calendar.DAY_OF_MONTH to 7
        else -> Calendar.MONTH to 1
    }
    val today = fmt.format(Date())
    do {
        cal.add(field.first, field.second)
    } while (fmt.format(cal.time) <= today)
    return fmt.format(cal.time)
}
