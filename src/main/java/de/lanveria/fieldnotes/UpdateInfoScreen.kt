/*
 * Renders a fixed release-notes page whose text is all string literals: a title and version
 * header, an intro line, three feature cards, and two tappable link lines. UpdateInfoPage builds
 * the vertical layout and hands each feature to UpdateFeatureCard, which places a round icon badge
 * beside a title and description. Link taps go through the composition's LocalUriHandler, and no
 * state is kept, so the page changes only when its literals are edited.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun UpdateInfoPage() {
    // The handler is read here because a CompositionLocal can only be read in composable scope,
    // and the clickable lambdas below are not composable.
    val uriHandler = LocalUriHandler.current

    // spacedBy puts 10dp between each pair of direct children, so every card, text and spacer
    // below gets that gap on both sides.
    Column(
        modifier = Modifier.padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header sits in its own Column so the 4dp spacer, not the outer 10dp gap, sets the
        // distance between title and version.
        Column(
            modifier = Modifier.padding(top = 10.dp, bottom = 8.dp)
        ) {
            Text(
                text = "Update-Infos",
                color = warmWhite,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Version 1.2",
                color = secondaryText,
                fontSize = 13.sp
            )
        }

        Text(
            text = "Das ist neu in Version 1.2:",
            color = secondaryText,
            fontSize = 13.sp,
            lineHeight = 20.sp
        )

        UpdateFeatureCard(
            icon = "➤",
            title = "Route und Fahrzeit",
            description = "Von Spots, Sichtungen und Fähnchen zur Route: Auto, zu Fuß oder Fahrrad mit Zeit, Auto fährt auf der Karte mit. Zweiter Knopf öffnet Google Maps. Bei gesperrten Einträgen gibt es keine Route."
        )
        UpdateFeatureCard(
            icon = "⌂",
            title = "Termine, Einkauf und Bestellungen",
            description = "Route zur Termin-Adresse, zur nächsten Lidl- oder Aldi-Filiale und zum Abholort wie DHL Packstation."
        )
        UpdateFeatureCard(
            icon = "⇄",
            title = "Abgleich mit deinem Konto",
            description = "Spots und Sichtungen werden nach deiner Zustimmung automatisch in beide Richtungen abgeglichen. Finanzen bleiben nur auf dem Handy."
        )

        // This spacer adds to the outer gaps: 10dp + 8dp + 10dp gives 28dp between the last card
        // and the footnote.
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Für genauere Infos und alle bisherigen Updates siehe unsere Webseite.",
            color = secondaryText,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        Text(
            text = "ALLE DETAILS AUF DER WEBSEITE  →",
            modifier = Modifier
                .clickable {
                    // runCatching swallows any exception openUri throws, such as when no app can
                    // open the link, so the tap simply does nothing.
                    runCatching { uriHandler.openUri(FIELD_NOTES_RELEASE_PAGE_URL) }
                }
                .padding(vertical = 8.dp),
            color = copper,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "FEEDBACK SENDEN  →",
            modifier = Modifier
                .clickable {
                    // Same handling as the release link, but with the address written inline.
                    runCatching { uriHandler.openUri("https://www.app-maker.example/kontakt.php?thema=field-notes#contact-form") }
                }
                .padding(vertical = 8.dp),
            color = copper,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun UpdateFeatureCard(icon: String, title: String, description: String) {
    Surface(shape = RoundedCornerShape(16.dp), color = cardColor) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // clip must come before background so the 20% copper tint fills only the circle; in
            // the other order the whole 34dp square would be painted.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(copper.copy(alpha = 0.20f)),
                contentAlignment = Alignment.Center
            ) {
                Text(text = icon, color = copper, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            // weight(1f) gives the text all width left after the badge and gap, so long text
            // wraps; a 360dp card leaves 330dp inside its padding, and 330 - 34 - 12 = 284dp for
            // text.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = warmWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp
                )
                Spacer(modifier = Modifier.height(5.dp))
                Text(
                    text = description,
                    color = secondaryText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            }
        }
    }
}

/**
 * Used only by the release-page link in UpdateInfoPage.
 */
private const val FIELD_NOTES_RELEASE_PAGE_URL = "https://www.app-maker.example/field-notes-release.php"
