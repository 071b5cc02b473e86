/*
 * Renders a static donation appeal card: a header row, a bold headline, an explanatory paragraph,
 * a highlighted reassurance strip and a centered button that opens an external donation page. It
 * keeps no state of its own. Its only runtime input is the URI handler read from the composition,
 * which the button's click handler uses. Everything sits in one vertical column, and fixed spacers
 * set the gaps between sections.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DonationCard() {
    // The handler is read here because composition locals can only be read in composable scope,
    // and the click lambda below is not composable.
    val uriHandler = LocalUriHandler.current

    // Each shape is reused for clip, background and border, so the corners of all three line up
    // exactly.
    val cardShape = RoundedCornerShape(18.dp)
    val highlightShape = RoundedCornerShape(14.dp)

    // Modifier order matters here: clip comes before background and border so drawing follows the
    // rounded shape, and padding comes last so the 18 dp inset sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Color(0xFF171310), cardShape)
            .border(1.dp, borderColor, cardShape)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The row centers its children vertically, so the 20 sp glyph and the 12 sp label share a
        // middle line.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "♡",
                color = Color(0xFFD19A70),
                fontSize = 20.sp
            )

            Spacer(modifier = Modifier.width(9.dp))

            Text(
                text = "UNTAMED NATURE UNTERSTÜTZEN",
                color = Color(0xFFD19A70),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = "Hilf mit, Untamed Nature am Leben zu halten.",
            color = warmWhite,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 28.sp
        )

        Spacer(modifier = Modifier.height(9.dp))

        Text(
            text = "Untamed Nature entsteht mit viel Leidenschaft für Wildlife-Fotografie und Natur. " +
                    "Freiwillige Beiträge helfen, Server, Apps, Community und die laufende Entwicklung zu finanzieren.",
            color = secondaryText,
            fontSize = 14.sp,
            lineHeight = 21.sp
        )

        Spacer(modifier = Modifier.height(15.dp))

        // The strip fills the card's padded width and adds its own 14 dp padding. Its text
        // therefore starts 14 dp further in than the paragraph above.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(highlightShape)
                .background(Color(0xFF211B16), highlightShape)
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "♡",
                color = Color(0xFFD19A70),
                fontSize = 20.sp
            )

            Spacer(modifier = Modifier.width(11.dp))

            Text(
                text = "Jeder Beitrag hilft – ganz ohne Verpflichtung.",
                color = warmWhite,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp
            )
        }

        Spacer(modifier = Modifier.height(15.dp))

        // The outer box fills the width only to center the button. The inner box wraps its
        // content, so the button is as wide as its label plus 18 dp on each side.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Because padding is applied after clickable, the padded area is part of the touch
            // target. Clipping first keeps the click ripple inside the 12 dp corners.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(copper)
                    .clickable {
                        // Opens the fixed address through the platform's URI handling on every
                        // tap.
                        uriHandler.openUri("https://paypal.example/donate")
                    }
                    .padding(horizontal = 18.dp, vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Untamed Nature unterstützen",
                    color = warmWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
