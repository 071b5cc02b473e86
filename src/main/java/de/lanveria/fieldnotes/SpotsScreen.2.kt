package de.lanveria.fieldnotes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the spot list: an add button, an empty-state card, and one bordered row per spot with a
// colored level stripe, its name, level pill, and description.
// Uses, from elsewhere in this file:
//   fun ProtectionLevel.color(): Color
//   @Composable fun LevelPill(level: ProtectionLevel)
@Composable fun SpotsList(spots: List<Spot>, onAdd: () -> Unit, onOpen: (Spot) -> Unit) {
    Text("Spots", color = warmWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Button(
        onClick = onAdd,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = copper, contentColor = Color(0xFF1A120C)),
    ) { Text("+  Spot hinzufügen") }
    // The add button stays above the empty-state card, so a first spot can always be added.
    if (spots.isEmpty()) {
        Card {
            Text("Noch kein Spot", color = warmWhite, fontWeight = FontWeight.Bold)
            Text(
                "Ein Fundort zeigt nur Region und Schutzstatus. Exakte Koordinaten und Brutplatzdaten bleiben lokal und verlassen das Gerät nicht.",
                color = secondaryText,
                fontSize = 13.sp,
            )
        }
    }
    // The level is read once per spot, so the stripe, pill and text always agree.
    spots.forEach { spot ->
        val level = spot.effectiveLevel
        // IntrinsicSize.Min sizes the row from its content, so the stripe's fillMaxHeight matches
        // the text column instead of having no bounded height to fill. Clip comes before
        // background, border and clickable so the fill and the press ripple keep the rounded
        // corners.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(18.dp))
                .background(cardColor)
                .border(1.dp, borderColor, RoundedCornerShape(18.dp))
                .clickable { onOpen(spot) },
            verticalAlignment = Alignment.Top,
        ) {
            // Level stripe along the left edge
            Column(Modifier.width(5.dp).fillMaxHeight().background(level.color())) {}
            Column(Modifier.weight(1f).padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets a long name shrink and keeps the pill at the right edge.
                    Text(spot.name, color = copperLight, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    LevelPill(level)
                }
                // LOCKED spots never show their notes, only the fixed privacy line. Blank notes
                // fall back to a placeholder, and maxLines caps the text at two lines.
                Text(
                    if (level == ProtectionLevel.LOCKED) "Brutplatz bekannt · Ort bleibt privat"
                    else spot.notes.ifBlank { "Ohne Beschreibung" },
                    color = secondaryText,
                    fontSize = 12.sp,
                    maxLines = 2,
                )
            }
        }
    }
}
