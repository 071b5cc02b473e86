/*
 * Schedules and cancels alarm reminders for one appointment. The appointment's date and time, with
 * a blank time read as 09:00, give the start time, and each offset in its reminders list sets one
 * alarm that many minutes earlier. Each alarm is a broadcast PendingIntent to ReminderReceiver,
 * keyed by appointment id and offset. scheduleReminders always cancels first, so calling it again
 * replaces the earlier alarms instead of adding to them.
 */
package de.lanveria.fieldnotes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Locale

internal const val CHANNEL_ID = "fieldnotes_termine"

val reminderChoices = listOf(
    0 to "Zur Terminzeit", 10 to "10 Min. vorher", 60 to "1 Std. vorher",
    1440 to "1 Tag vorher", 2880 to "2 Tage vorher"
)

private val whenFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY)

/**
 * Returns null when parsing fails, for example when the date is empty; otherwise the result is
 * epoch milliseconds in the device's default time zone.
 */
fun apptMillis(x: Appt): Long? = runCatching {
    whenFormat.parse("${x.date} ${x.time.ifBlank { "09:00" }}")!!.time
}.getOrNull()

/**
 * Each id and offset pair gets its own request code, so the offsets of one appointment do not
 * overwrite each other's PendingIntent, and pending finds them again by the same code.
 */
internal fun requestCode(id: String, minutes: Int) =
    ("$id:$minutes").hashCode()

private fun pending(context: Context, x: Appt, minutes: Int, create: Boolean): PendingIntent? {
    val intent = Intent(context, ReminderReceiver::class.java).apply {
        putExtra("id", x.id); putExtra("title", x.title)
        putExtra("minutes", minutes); putExtra("when", "${x.date} ${x.time.ifBlank { "09:00" }}")
        putExtra("place", x.place)
    }
    val flag = PendingIntent.FLAG_IMMUTABLE or
        // With FLAG_NO_CREATE the call returns null when no matching intent exists, so cancelling
        // touches only alarms that were set; FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing one.
        if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE
    return PendingIntent.getBroadcast(context, requestCode(x.id, minutes), intent, flag)
}

// Plant alle in der Zukunft liegenden Erinnerungen (idempotent: vorher wird abgeräumt)
fun scheduleReminders(context: Context, x: Appt) {
    cancelReminders(context, x)
    val start = apptMillis(x) ?: return
    if (x.attended) return
    val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    x.reminders.forEach { minutes ->
        val fireAt = start - minutes * 60_000L
        if (fireAt > System.currentTimeMillis()) {
            pending(context, x, minutes, true)?.let {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, it)
            }
        }
    }
}

fun cancelReminders(context: Context, x: Appt) {
    val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    (reminderChoices.map { it.first } + x.reminders)
        .distinct().forEach { minutes ->
            pending(context, x, minutes, false)?.let { alarm.cancel(it); it.cancel() }
        }
}
