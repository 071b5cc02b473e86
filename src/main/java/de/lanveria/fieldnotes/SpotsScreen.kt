package de.lanveria.fieldnotes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.listOf

// Schutzstufen-Farben und Nist-Schlüsselwörter
val LevelNormal = Color(0xFF7BE08A)
val LevelProtected = Color(0xFFF2C94C)
val LevelLocked = Color(0xFFFF6B5E)

/**
 * Both umlaut and "oe" spellings are listed so words typed without umlauts are covered too.
 */
private val nestWords = listOf(
    "nest", "brut", "horst", "höhle", "hoehle", "gelege", "jungvögel", "jungvoegel",
)

/**
 * No else branch, so a new ProtectionLevel won't compile until it gets a color here.
 */
fun ProtectionLevel.color(): Color = when (this) {
    ProtectionLevel.NORMAL -> LevelNormal
    ProtectionLevel.PROTECTED -> LevelProtected
    ProtectionLevel.LOCKED -> LevelLocked
}

/** Kleine Pillenanzeige einer Schutzstufe. */
@Composable
fun LevelPill(level: ProtectionLevel) {
    val color = level.color()
    Text(
        level.title,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = 0.12f))
            .border(1.5.dp, color, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 3.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
