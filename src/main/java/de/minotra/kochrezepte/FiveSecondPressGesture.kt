/*
 * Tells a press apart by release timing and movement: released within five seconds without passing
 * touch slop calls onClick, held five seconds without moving calls onFiveSecondHold, and any press
 * that moved calls neither.
 */
package de.minotra.kochrezepte

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.fiveSecondPressGesture(
    onClick: () -> Unit,
    onFiveSecondHold: () -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val startPosition = down.position
    val touchSlop = viewConfiguration.touchSlop
    var moved = false

    // On timeout this yields null, which the elvis turns into false, so false means the pointer
    // was still pressed after 5000 ms.
    val releasedBeforeFiveSeconds = withTimeoutOrNull(5_000L) {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.first { it.id == down.id }

            val distance = (change.position - startPosition).getDistance()
            // Once set, moved stays true even if the pointer returns to its start.
            if (distance > touchSlop) {
                moved = true
            }

            if (!change.pressed) {
                return@withTimeoutOrNull true
            }
        }
        @Suppress("UNREACHABLE_CODE")
        false
    } ?: false

    when {
        releasedBeforeFiveSeconds && !moved -> {
            onClick()
        }
        releasedBeforeFiveSeconds -> Unit
        // A press that moved and was still held at the timeout ends silently.
        moved -> Unit
        else -> {
            onFiveSecondHold()
            // Wait until every pointer has been released.
            while (true) {
                val event = awaitPointerEvent()
                if (event.changes.all { !it.pressed }) break
            }
        }
    }
}
