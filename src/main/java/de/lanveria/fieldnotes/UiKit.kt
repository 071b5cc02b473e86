/*
 * The shared UI kit of all screens: the colour palette (light text on a dark, warm background with
 * copper accents) and the small building blocks the screens emit into App's scrolling column.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The darkest shade is the screen background; ChipRow also uses it as the text colour of the
 * selected chip, over copperLight.
 */
val background = Color(0xFF16130F)
val cardColor = Color(0xFF221D17)
val cardRaised = Color(0xFF2E271F)
val borderColor = Color(0xFF4A3F33)
val warmWhite = Color(0xFFF4EDE2)
val secondaryText = Color(0xFFB5A896)
val copper = Color(0xFFC47A3D)
val copperLight = Color(0xFFE3A66E)
val errorColor = Color(0xFFE5735F)
val moss = Color(0xFF8FA66A)
val dim = Color(0xFF7C7164)
val muted = Color(0xFF5E554A)

@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background so the fill takes the 14dp rounded corners; the padding
    // comes last so the content sits inside the border.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardColor)
            .border(1.dp, borderColor, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

@Composable
fun Heading(text: String) {
    Text(text, color = warmWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 6.dp))
}

@Composable
fun Label(text: String) {
    Text(text, color = secondaryText, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
}

/** One chip per option in a row that scrolls sideways; the selected one is filled copper. */
@Composable
fun ChipRow(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Scrolls sideways instead of wrapping, and rememberScrollState keeps the scroll position
    // across recompositions.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            val on = option == selected
            Text(
                option,
                color = if (on) background else warmWhite,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (on) copperLight else cardRaised)
                    .border(1.dp, if (on) copperLight else borderColor, RoundedCornerShape(16.dp))
                    .clickable { onSelect(option) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            )
        }
    }
}

/**
 * ChipRow of [none] and the projects, each under its title or "Ohne Titel". A title that several
 * projects share gets its number, so each chip stands for one project. onSelect gets the chosen
 * project's id, or null for [none].
 */
@Composable
fun ProjectChipRow(none: String, projects: List<VideoProject>, selectedId: String?, onSelect: (String?) -> Unit) {
    val titles = projects.map { it.title.ifBlank { "Ohne Titel" } }
    // Numbers each repeated title by how many equal titles come before it, plus one: titles
    // ["Weiher", "Reiher", "Weiher"] give [none, "Weiher (1)", "Reiher", "Weiher (2)"]. A title
    // that occurs once stays bare.
    val names = listOf(none) + titles.mapIndexed { i, t ->
        if (titles.count { it == t } > 1) "$t (${titles.take(i).count { it == t } + 1})" else t
    }
    // indexOfFirst returns -1 for a null or unknown id, and adding 1 turns that into index 0, the
    // none chip; any other match shifts by one past it.
    ChipRow(names, names[projects.indexOfFirst { it.id == selectedId } + 1]) { sel ->
        onSelect(projects.getOrNull(names.indexOf(sel) - 1)?.id)
    }
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = copper, contentColor = warmWhite)) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = copperLight)) {
        Text(text)
    }
}

/** Asks with the warning before it deletes; only "Löschen" in the dialog calls onConfirm. */
@Composable
fun DeleteButton(label: String, warning: String, onConfirm: () -> Unit) {
    // Whether the confirm dialog is open; remembered per call site, so each DeleteButton asks on
    // its own.
    var asking by remember { mutableStateOf(false) }
    // The button itself only opens the dialog and never deletes.
    OutlinedButton({ asking = true }, Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = errorColor)) {
        Text(label)
    }
    // Dismissing by tapping outside or by "Abbrechen" only closes the dialog; the confirm button
    // closes it before it calls onConfirm.
    if (asking) AlertDialog(
        onDismissRequest = { asking = false },
        title = { Text(label) },
        text = { Text(warning) },
        confirmButton = {
            TextButton({ asking = false; onConfirm() }) { Text("Löschen", color = errorColor) }
        },
        dismissButton = { TextButton({ asking = false }) { Text("Abbrechen") } },
    )
}

@Composable
fun ListRow(title: String, subtitle: String, trailing: String, onClick: () -> Unit) {
    // As in Card, the clip comes before the background and border, and the padding comes after
    // clickable, so the whole row takes taps.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(cardColor)
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left over, so the trailing text stays at
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = warmWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // A blank subtitle takes no line at all.
            if (subtitle.isNotBlank()) Text(subtitle, color = secondaryText, fontSize = 12.sp)
        }
        Text(trailing, color = copperLight, fontSize = 13.sp)
    }
}

/**
 * A composable because OutlinedTextFieldDefaults.colors is one; it gives text fields the palette's
 * colours for both focus states.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = warmWhite,
    unfocusedTextColor = warmWhite,
    focusedBorderColor = copperLight,
    unfocusedBorderColor = borderColor,
    focusedLabelColor = copperLight,
    unfocusedLabelColor = secondaryText,
    cursorColor = copperLight,
)
