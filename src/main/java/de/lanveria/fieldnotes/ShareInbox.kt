package de.lanveria.fieldnotes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Ablage für geteilten Text und für einen zu öffnenden Termin. */
object ShareInbox {
    /**
     * Compose state, so readers recompose when set; null means nothing pending.
     */
    var text: String? by mutableStateOf(null)
    var openApptId: String? by mutableStateOf(null)
}
