/*
 * Draws a guided introduction over the app from a fixed, ordered list of steps. The caller owns
 * the step index and the target's screen bounds; the spotlight only reads
 * `fieldNotesTourSteps[step]` and reports taps through `onBack`, `onNext` and `onDismiss`. Each
 * step has a title, a text, an optional key string and optional `openDrawer` and `finalStep`
 * flags. The overlay dims the whole screen and cuts a rounded hole around the bounds. It then
 * places a card above or below that hole, or centres it when there are no bounds.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * When no provider is present, this default returns a plain `Modifier` for every key, so readers
 * outside a provider get no extra behaviour.
 */
val LocalTourModifier = compositionLocalOf<(String) -> Modifier> {
    { Modifier }
}
/**
 * Defaults to null when no provider sets a value.
 */
val LocalTourTarget = compositionLocalOf<String?> { null }

/**
 * The list index is the step number used by the spotlight. Step 0 therefore never shows "Zurück",
 * and the dot counter is derived from `lastIndex`, so adding or removing entries updates the
 * counter without other changes.
 */
val fieldNotesTourSteps = listOf(
    FieldNotesTourStep(
        "Willkommen bei Field Notes",
        "Hier h\u00e4ltst du fest, was drau\u00dfen und danach passiert: Spots, Sichtungen, Notizen, Aufgaben, Videoideen und dein Geld. Die kurze Einf\u00fchrung zeigt dir die Bereiche."
    ),
    FieldNotesTourStep(
        "Das Men\u00fc",
        "\u00dcber das Men\u00fc rechts oben erreichst du alle Bereiche. Hier kannst du diese Einf\u00fchrung sp\u00e4ter auch wieder starten.",
        "header-menu"
    ),
    FieldNotesTourStep(
        "Notizen, Finanzen, Creator",
        "Mit diesen drei Kn\u00f6pfen wechselst du den Bereich. Notizen ist f\u00fcr Drau\u00dfen, Creator f\u00fcr deine Videos, Finanzen f\u00fcr Einnahmen, Ausgaben und Bestellungen. Finanzen ist per PIN oder Fingerabdruck gesch\u00fctzt, Belege bleiben nur bei dir.",
        "section-switcher"
    ),
    FieldNotesTourStep(
        "Spots",
        "Deine Fotospots mit Schutzstufe: gr\u00fcn, gelb oder rot. Gesperrte Spots werden nie geteilt oder ver\u00f6ffentlicht.",
        "drawer-Spots",
        openDrawer = true
    ),
    FieldNotesTourStep(
        "Karte",
        "Spots erscheinen als Pfoten auf der Karte. Besuchte, Wunsch- und Favoritenorte bekommen ein F\u00e4hnchen. Du kannst nach Adressen suchen.",
        "drawer-Karte",
        openDrawer = true
    ),
    FieldNotesTourStep(
        "Sichtungen",
        "Halte fest, welche Tiere du wo gesehen hast. Bei gesch\u00fctzten Arten wird der Spot automatisch gesperrt.",
        "drawer-Sichtungen",
        openDrawer = true
    ),
    FieldNotesTourStep(
        "Notizen",
        "Schnelle Notizen, auch per Sprache.",
        "drawer-Notizen",
        openDrawer = true
    ),
    FieldNotesTourStep(
        "Aufgaben",
        "Deine To-dos, auch mit Erinnerung. Einkauf und Termine findest du ebenfalls in diesem Men\u00fc.",
        "drawer-Aufgaben",
        openDrawer = true
    ),
    FieldNotesTourStep(
        "Meine Ausr\u00fcstung",
        "Kameras, Objektive und Zubeh\u00f6r aus deinem Untamed-Konto. Wird eine Bestellung als \u201eGeliefert\u201c gespeichert, \u00f6ffnet sich das vorausgef\u00fcllte Formular.",
        "drawer-Meine Ausr\u00fcstung",
        openDrawer = true
    ),
    FieldNotesTourStep(
        "Bestellungen",
        "Bestellungen mit Status und Preis. Sie z\u00e4hlen automatisch als Ausgabe und lassen sich einem Videoprojekt zuordnen.",
        "drawer-Bestellungen",
        openDrawer = true
    ),
    FieldNotesTourStep(
        "Creator",
        "Im Bereich Creator verwaltest du Ideen, Projekte, Drehplan, Kalender und Ver\u00f6ffentlichungen. Wechsle daf\u00fcr oben auf \u201eCreator\u201c."
    ),
    FieldNotesTourStep(
        "Viel Freude drau\u00dfen!",
        "Das war der \u00dcberblick. Du kannst die Einf\u00fchrung jederzeit im Men\u00fc unter \u201eEinf\u00fchrung\u201c erneut \u00f6ffnen.",
        "header-menu",
        finalStep = true
    )
)

/**
 * `targetBounds` is compared with this box's own pixel coordinates, so it must be in the same
 * coordinate space as the full-size overlay. When it is null, no hole is drawn and the card is
 * centred.
 */
@Composable
fun FieldNotesTourSpotlight(
    step: Int,
    targetBounds: Rect?,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onDismiss: () -> Unit
) {
    // A `step` outside `0..lastIndex` throws here, so the caller must keep the index in range.
    val current = fieldNotesTourSteps[step]
    val density = LocalDensity.current

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Renders into an offscreen layer so that `BlendMode.Clear` below erases only this
                // layer's dimming. Without it, the hole would not reveal the content underneath.
                compositingStrategy = CompositingStrategy.Offscreen
            }
    ) {
        val totalHeight = constraints.maxHeight.toFloat()
        val statusTop = with(density) { WindowInsets.statusBars.getTop(density).toFloat() }
        val navigationBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toFloat() }
        val standardMargin = with(density) { 20.dp.toPx() }
        // The safe band runs from below the status bar to above the navigation bar, with a 20dp
        // margin at each end. Example: height 2400px, status 80px, navigation 60px and a margin of
        // 55px give `safeTop` 135 and `safeBottom` 2285.
        val safeTop = statusTop + standardMargin
        val safeBottom = totalHeight - navigationBottom - standardMargin
        val gap = with(density) { 12.dp.toPx() }
        // Free height between the safe top and the target, minus the gap. It is 0 without a
        // target, so the card never goes above in that case.
        val measuredAboveSpace = if (targetBounds == null) 0f else {
            (targetBounds.top - safeTop - gap).coerceAtLeast(0f)
        }
        // Without a target, the whole safe band counts as space below.
        val measuredBelowSpace = (if (targetBounds == null) safeBottom - safeTop else {
            safeBottom - targetBounds.bottom - gap
        }).coerceAtLeast(0f)
        // Ties go below the target. A null target also yields false, but `cardTop` handles that
        // case first.
        val placeAbove = targetBounds != null && measuredAboveSpace > measuredBelowSpace
        // The height is clamped to 260..340dp whatever space was measured. For example, 150dp
        // becomes 260dp and 500dp becomes 340dp, so the card can be taller than the gap it sits
        // in.
        val availableCardHeight = with(density) {
            (if (placeAbove) measuredAboveSpace else measuredBelowSpace).toDp()
        }.coerceIn(260.dp, 340.dp)
        val cardHeight = with(density) { availableCardHeight.toPx() }
        // Example below the target: bottom 600px, gap 33px, card 935px and `safeBottom` 2285 give
        // a top of 633. The cap of 2285-935=1350 only applies when the target sits lower.
        val cardTop = when {
            // Centres the card in the safe band, but never above `safeTop`.
            targetBounds == null -> ((safeBottom + safeTop - cardHeight) / 2f).coerceAtLeast(safeTop)
            placeAbove -> (targetBounds.top - cardHeight - gap).coerceAtLeast(safeTop)
            else -> (targetBounds.bottom + gap)
                .coerceAtMost((safeBottom - cardHeight).coerceAtLeast(safeTop))
        }

        // The gesture loop is keyed on `step`, so it restarts on every step change. The card is a
        // later sibling, so its buttons receive touches before this canvas swallows them.
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(step) {
                    // Fängt jede Berührung ab, damit der Inhalt unter der Einführung nicht reagiert.
                    awaitEachGesture { awaitFirstDown().consume() }
                }
        ) {
            drawRect(Color.Black.copy(alpha = 0.74f))
            if (targetBounds != null) {
                // The hole is padded by 7dp around the target and kept at least 5dp inside the
                // canvas edges. Sizes are floored at 0, so a target outside the canvas collapses
                // the hole instead of inverting it.
                val pad = 7.dp.toPx()
                val edge = 5.dp.toPx()
                val left = (targetBounds.left - pad).coerceAtLeast(edge)
                val top = (targetBounds.top - pad).coerceAtLeast(edge)
                val right = (targetBounds.right + pad).coerceAtMost(size.width - edge)
                val bottom = (targetBounds.bottom + pad).coerceAtMost(size.height - edge)
                // Cuts the dimming away inside the padded rectangle.
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = Offset(left, top),
                    size = Size((right - left).coerceAtLeast(0f), (bottom - top).coerceAtLeast(0f)),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    blendMode = BlendMode.Clear
                )
                // A wide translucent stroke forms a glow, and the thin solid stroke drawn after it
                // forms a crisp edge on the same rectangle.
                drawRoundRect(
                    color = copper.copy(alpha = 0.48f),
                    topLeft = Offset(left, top),
                    size = Size((right - left).coerceAtLeast(0f), (bottom - top).coerceAtLeast(0f)),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(9.dp.toPx())
                )
                drawRoundRect(
                    color = Color(0xFFD19A70),
                    topLeft = Offset(left, top),
                    size = Size((right - left).coerceAtLeast(0f), (bottom - top).coerceAtLeast(0f)),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(2.5f.dp.toPx())
                )
            }
        }

        // The vertical position is applied via a lambda `offset` computed from `cardTop`. The
        // width is capped at 560dp before the 14dp side padding, and the height is the clamped
        // `availableCardHeight`.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .offset { IntOffset(0, cardTop.roundToInt()) }
                .fillMaxWidth()
                .widthIn(max = 560.dp)
                .padding(horizontal = 14.dp)
                .height(availableCardHeight)
                .clip(RoundedCornerShape(20.dp))
                .background(cardColor)
                .border(1.dp, copper, RoundedCornerShape(20.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "UN FIELD NOTES \u00b7 EINF\u00dcHRUNG",
                color = copper,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.25.sp
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The final step replaces the counter with "Abschluss". The other steps show a
                // 1-based number out of the total.
                Text(
                    if (current.finalStep) "Abschluss" else "Schritt ${step + 1} von ${fieldNotesTourSteps.size}",
                    color = secondaryText,
                    fontSize = 13.sp
                )
                if (!current.finalStep) {
                    // Shows `step`+1 filled dots and `lastIndex`-`step` hollow dots, which always
                    // total the list size. Example with 12 steps at step 3: 4 filled and 8 hollow.
                    Text(
                        "\u25cf".repeat(step + 1) + "\u25cb".repeat(fieldNotesTourSteps.lastIndex - step),
                        color = copper,
                        fontSize = 10.sp,
                        letterSpacing = 1.5.sp
                    )
                }
            }
            // Takes the height left over in the fixed-height card and scrolls, so long texts do
            // not push the buttons out of the card.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    current.title,
                    color = warmWhite,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 27.sp
                )
                Text(
                    current.text,
                    color = secondaryText,
                    fontSize = 15.sp,
                    lineHeight = 22.sp
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                // Back is offered only after the first step, so `onBack` is never triggered at
                // index 0.
                if (step > 0) {
                    Text(
                        "Zurück",
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                            .clickable(onClick = onBack)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        warmWhite,
                        fontSize = 14.sp
                    )
                }
                // "Weiter" and "Fertig" both call `onNext`. Telling finishing apart from advancing
                // is left to the caller, for example by checking whether the step is the last one.
                Text(
                    if (current.finalStep) "Fertig" else "Weiter",
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(copper)
                        .clickable(onClick = onNext)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    background,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            // The final step offers no skip, so `onDismiss` is reachable only before it.
            if (!current.finalStep) {
                Text(
                    "Überspringen",
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onDismiss)
                        .padding(vertical = 3.dp),
                    secondaryText,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
