/*
 * Stores all appointments as one JSON array in a single file in the app's files directory. all
 * parses the whole file on each call. put and delete read strictly, change the list in memory and
 * write the whole file back. The text goes to a sibling .tmp file that is then renamed over the
 * target. put sets updatedAt, so stored entries carry the time of their last save.
 */
package de.lanveria.fieldnotes

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AppointmentStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "fieldnotes_appointments.json")

    /**
     * Any read or parse error, including a missing "id", makes the whole list read as empty. With
     * strict, as put and delete read, the error is thrown instead, so no write replaces a file that
     * could not be read.
     */
    fun all(strict: Boolean = false): List<Appt> = runCatching {
        // A missing file counts as an empty list even in strict mode; the return leaves all
        // directly.
        if (!file.exists()) return emptyList()
        val a = JSONArray(file.readText())
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // An entry without reminders gets an empty list; the other optional fields fall back
            // to empty text, false or 0.
            val rArr = o.optJSONArray("reminders") ?: JSONArray()
            Appt(
                id = o.getString("id"), title = o.optString("title"),
                description = o.optString("description"),
                date = o.optString("date"), time = o.optString("time"),
                place = o.optString("place"), notes = o.optString("notes"),
                reminders = (0 until rArr.length()).map { rArr.getInt(it) },
                attended = o.optBoolean("attended"), updatedAt = o.optLong("updatedAt")
            )
        }
    }.getOrElse { if (strict) throw it else emptyList() }

    /**
     * Each call makes a new random id; updatedAt stays 0 until put stamps it.
     */
    fun newAppt() = Appt(
        id = UUID.randomUUID().toString(), title = "", description = "",
        date = "", time = "", place = "", notes = "",
        reminders = emptyList(), attended = false, updatedAt = 0L
    )

    /**
     * Removing any entry with the same id and then appending replaces an existing appointment,
     * which moves to the end of the list.
     */
    fun put(x: Appt) = write(all(strict = true).filter { it.id != x.id } + x.copy(updatedAt = System.currentTimeMillis()))

    fun delete(id: String) = write(all(strict = true).filterNot { it.id == id })

    private fun write(list: List<Appt>) {
        val a = JSONArray()
        list.forEach { x ->
            a.put(JSONObject().apply {
                put("id", x.id); put("title", x.title); put("description", x.description)
                put("date", x.date); put("time", x.time); put("place", x.place)
                put("notes", x.notes); put("attended", x.attended)
                put("updatedAt", x.updatedAt)
                put("reminders", JSONArray().also { r -> x.reminders.forEach { r.put(it) } })
            })
        }
        // Writing the whole text to the temporary file first means the target is replaced by one
        // rename and is not written in place.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(a.toString())
        tmp.renameTo(file)
    }
}
