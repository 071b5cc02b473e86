/*
 * On each broadcast, posts one notification built from the intent's "title", "when" and "place"
 * extras; tapping it opens MainActivity with the "id" extra passed on as "apptId".
 */
package de.lanveria.fieldnotes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Zeigt die Termin-Erinnerung an; alle Angaben kommen aus den Intent-Extras. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating a channel that already exists doesn't change its importance, so calling this
        // on every broadcast just makes sure the channel exists before notify.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Termine", NotificationManager.IMPORTANCE_HIGH)
        )
        val id = intent.getStringExtra("id").orEmpty()
        val open = Intent(context, MainActivity::class.java).apply {
            putExtra("apptId", id)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // PendingIntents with equal request codes and matching Intents are shared, and
        // FLAG_UPDATE_CURRENT puts this id into the shared one.
        val pi = PendingIntent.getActivity(
            context, requestCode(id, -1), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val iso = intent.getStringExtra("when").orEmpty()
        // "when" is split at the first space: "D 14:30" becomes formatDate("D") + " 14:30".
        val wann = formatDate(iso.substringBefore(' ')) + " " + iso.substringAfter(' ')
        val ort = intent.getStringExtra("place").orEmpty()
        val text = wann + if (ort.isBlank()) "" else " · $ort"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(intent.getStringExtra("title").orEmpty().ifBlank { "Termin" })
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The id comes from the nanosecond clock modulo Int.MAX_VALUE, so successive reminders
        // usually get separate notifications; any exception from notify is discarded.
        runCatching { nm.notify((System.nanoTime() % Int.MAX_VALUE).toInt(), notification) }
    }
}
