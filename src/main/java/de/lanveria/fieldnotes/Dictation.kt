/*
 * Shows a tap-to-dictate button: a tap asks for the microphone permission, and the permission
 * result starts a reused SpeechRecognizer set up for free-form German speech with long silence
 * windows. The listener passes the first non-blank recognized string to the caller's callback and
 * ends dictation. It retries after a busy error while dictation is still active, and ends quietly
 * or with a toast on other errors. A second tap stops listening and disables the button until the
 * final result or an error arrives. A file-level stop action lets a newly started dictation stop
 * the previous one, and appendSpoken joins recognized text onto existing text.
 */
package de.lanveria.fieldnotes

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stop action of the most recently started dictation, shared by every DictationButton; each start
 * invokes it and then replaces it, so only one button keeps listening.
 */
private var activeDictationStop: (() -> Unit)? = null

/**
 * Builds a new intent for every start and every busy retry.
 */
private fun dictationIntent(): Intent =
    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Both silence windows are 8000 ms, asking the recognizer to wait through pauses of up to
        // eight seconds before it concludes.
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 8_000L)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 8_000L)
    }

/**
 * Diktat per Android-Spracherkennung. Ist der Recognizer gerade belegt
 * (ERROR_RECOGNIZER_BUSY), startet er kurz darauf neu, solange das Diktat aktiv ist.
 */
@Composable
fun DictationButton(onText: (String) -> Unit) {
    val context = LocalContext.current
    var listening by remember { mutableStateOf(false) }
    // "Beenden" wurde gedrückt: erst auf das finale Ergebnis warten, nicht neustarten.
    var finishing by remember { mutableStateOf(false) }
    var recognizer by remember { mutableStateOf<SpeechRecognizer?>(null) }
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Wrapped in updated state so the listener, created at an earlier start, still calls the
    // onText from the latest recomposition.
    val latestText = rememberUpdatedState(onText)

    // Used as the permission result callback; false means the user denied the microphone.
    val startDictation: (Boolean) -> Unit = startDictation@{ granted ->
        if (!granted) {
            Toast.makeText(context, "Ohne Mikrofon-Erlaubnis geht das Diktat nicht.", Toast.LENGTH_LONG).show()
            return@startDictation
        }
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            Toast.makeText(context, "Spracheingabe ist auf diesem Gerät nicht verfügbar.", Toast.LENGTH_LONG).show()
            return@startDictation
        }
        // The recognizer is created on the first granted start and reused by later taps until the
        // button leaves composition.
        val speech = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
        speech.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { finishing = false }
            override fun onBeginningOfSpeech() { finishing = false }
            override fun onError(error: Int) {
                finishing = false
                // A busy recognizer is restarted after 350 ms. The posted block checks listening
                // again, so a stop tap in that gap, which clears the flag and the handler,
                // prevents the restart.
                if (listening && error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                    handler.postDelayed({
                        if (listening) {
                            runCatching { speech.startListening(dictationIntent()) }.onFailure { listening = false }
                        }
                    }, 350)
                } else if (listening) {
                    listening = false
                    // No match and speech timeout only mean nothing usable was heard, so dictation
                    // ends without a toast.
                    if (error != SpeechRecognizer.ERROR_NO_MATCH && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        Toast.makeText(context, "Diktat konnte nicht fortgesetzt werden.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Only the top result is used, e.g. ["  hallo welt "] gives "hallo welt"; a missing or
            // blank result still ends dictation but skips onText.
            override fun onResults(results: Bundle?) {
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.takeIf { it.isNotBlank() }
                if (text != null) latestText.value(text.trim())
                // Erkannten Text übernehmen und das Diktat abschließen.
                finishing = false
                listening = false
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
            override fun onRmsChanged(rmsdB: Float) {}
        })
        // Drops busy retries still pending from an earlier session before starting.
        handler.removeCallbacksAndMessages(null)
        // Stops whichever dictation is running, on this or another button, before registering this
        // one's stop.
        activeDictationStop?.invoke()
        activeDictationStop = {
            listening = false
            handler.removeCallbacksAndMessages(null)
            runCatching { recognizer?.stopListening() }
        }
        listening = true
        finishing = false
        // If starting fails, listening is reset so the icon switches back to the microphone.
        runCatching { speech.startListening(dictationIntent()) }.onFailure {
            listening = false
            Toast.makeText(context, "Diktat konnte nicht gestartet werden.", Toast.LENGTH_LONG).show()
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), startDictation)

    // On leaving composition, cancel is used so no result arrives afterwards, and destroy releases
    // the recognizer.
    DisposableEffect(Unit) {
        onDispose {
            listening = false
            handler.removeCallbacksAndMessages(null)
            recognizer?.cancel()
            recognizer?.destroy()
            recognizer = null
        }
    }

    Column(
        modifier = Modifier
            .clickable(enabled = !finishing) {
                if (listening) {
                    listening = false
                    finishing = true
                    handler.removeCallbacksAndMessages(null)
                    // stopListening statt cancel: das finale Ergebnis kommt noch über onResults.
                    runCatching { recognizer?.stopListening() }.onFailure { finishing = false }
                } else {
                    // Every start goes through the permission launcher; if permission is already
                    // granted, the callback runs with true.
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            if (listening) "■" else "🎙",
            fontSize = 22.sp,
            color = copperLight
        )
        if (listening) {
            Text("Beenden", fontSize = 9.sp, color = copperLight)
        }
    }
}

/**
 * For example, "Notiz  " plus "weiter" gives "Notiz weiter". A blank current returns spoken
 * unchanged, and spoken itself is never trimmed here.
 */
fun appendSpoken(current: String, spoken: String): String =
    when {
        current.isBlank() -> spoken
        else -> "${current.trimEnd()} $spoken"
    }
