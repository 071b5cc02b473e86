package de.lanveria.fieldnotes

import androidx.compose.foundation.ScrollState

/**
 * Scrolls a scroll state back to its start without animation.
 */
internal suspend fun scrollToStart(mainScroll: ScrollState) {
    // scrollTo jumps straight to offset 0, unlike animateScrollTo.
    mainScroll.scrollTo(0)
}
