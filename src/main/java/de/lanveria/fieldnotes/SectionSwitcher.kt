/*
 * Draws a row of three equal-width text tabs. The tab whose label equals active gets a copper
 * tint, a thicker copper border and lighter text. Tapping any tab passes its label to onSelect.
 * The caller holds the selection and must pass back one of these exact labels, since matching is
 * by string.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Drei gleich große Schalter – Notizen | Finanzen | Creator. */
@Composable
fun SectionSwitcher(active: String, modifier: Modifier = Modifier, onSelect: (String) -> Unit) {
    // These strings are both the visible text and the value handed to onSelect.
    val labels = listOf("Notizen", "Finanzen", "Creator")
    // spacedBy puts 6 dp between tabs, and weight(1f) below splits the remaining width evenly.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        labels.forEach { label ->
            val sel = label == active
            // Clip comes before background and clickable so the tint and ripple follow the rounded
            // corners, and padding comes last, inside the border. Single-line text without
            // wrapping keeps all three tabs the same height.
            Text(
                label,
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (sel) copper.copy(alpha = 0.14f) else Color.Transparent)
                    .border(if (sel) 1.5.dp else 1.dp, if (sel) copper else borderColor, RoundedCornerShape(10.dp))
                    .clickable { onSelect(label) }
                    .padding(horizontal = 0.dp, vertical = 5.dp),
                color = if (sel) copperLight else secondaryText,
                fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 14.sp,
                softWrap = false, maxLines = 1
            )
        }
    }
}
