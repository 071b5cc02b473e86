/*
 * Hosts the Compose App and copies an appointment id and shared subject and text from the launch
 * intent and any later intents into ShareInbox. Stopping the activity clears FinanceLock.unlocked
 * unless suspendRelock is set, and each resume clears that flag again.
 */
package de.lanveria.fieldnotes

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    // Übernimmt eine zu öffnende Termin-ID und per ACTION_SEND geteilten Text
    // (Betreff und Text, zeilenweise verbunden) in die ShareInbox.
    private fun takeShare(intent: Intent?) {
        // A missing or blank id leaves the previous ShareInbox.openApptId unchanged.
        intent?.getStringExtra("apptId")?.takeIf { it.isNotBlank() }
            ?.let { ShareInbox.openApptId = it }
        val action = intent?.action ?: return
        when (action) {
            Intent.ACTION_SEND -> {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
                val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
                // Blank parts are dropped, so subject "A" with empty text gives just "A".
                val content = listOf(subject.orEmpty(), text).filter { it.isNotBlank() }
                    .joinToString("\n")
                if (content.isNotBlank()) ShareInbox.text = content
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resetting here means a suspension spares the lock for at most the next stop.
        FinanceLock.suspendRelock = false
    }

    override fun onStop() {
        super.onStop()
        if (!FinanceLock.suspendRelock) FinanceLock.unlocked = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeShare(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeShare(intent)
        setContent { App() }
    }
}
