/*
 * Draws recipe cards for a list and for a fixed-width favorites layout, each wrapped so a short
 * tap opens the recipe and a five-second hold opens an action sheet. RecipeVisual chooses the
 * picture: a stored image path first, then a drawable bundled for a known recipe id, otherwise a
 * camera placeholder icon. RecipeActionWrapper keeps two remembered flags, sheet visible and
 * delete pending, and moves from the first to the second so onDelete runs only after the dialog's
 * confirm button. fiveSecondPress is the gesture detector that feeds the wrapper its click and
 * hold events.
 */
package de.minotra.kochrezepte

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the id "r21" has a drawable shipped with the app; every other id yields null, so
 * RecipeVisual uses the stored image or the placeholder.
 */
fun bundledRecipeImageRes(recipe: Recipe): Int? = when (recipe.id) {
    "r21" -> R.drawable.rec_nudelauflauf
    else -> null
}

@Composable
fun RecipeVisual(recipe: Recipe, modifier: Modifier = Modifier, showOverlay: Boolean = false) {
    // Computed on every call but read only when imagePath is null.
    val bundledRes = bundledRecipeImageRes(recipe)

    // A stored image path takes priority over a bundled drawable.
    if (recipe.imagePath != null) {
        RecipeImage(recipe.imagePath, modifier)
        // The overlay is a sibling of the image with fillMaxSize, so it covers the enclosing Box;
        // FavoriteCard provides that Box. The three colour stops sit at top, middle and bottom, so
        // only the lower half darkens, up to 32 percent black, behind the rating pill.
        if (showOverlay) {
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.32f)))
                )
            )
        }
    } else if (bundledRes != null) {
        // Crop fills the given bounds and trims the overflow, so a 64 dp square thumbnail keeps
        // the picture's aspect ratio.
        Image(
            painter = painterResource(bundledRes),
            contentDescription = recipe.title,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
        if (showOverlay) {
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.32f)))
                )
            )
        }
    } else {
        // The placeholder never draws the gradient, even when showOverlay is set.
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.PhotoCamera,
                contentDescription = "Gerichtbild hinzufügen",
                modifier = Modifier.size(34.dp),
                tint = AppAccent
            )
        }
    }
}

@Composable
fun FavoriteCard(recipe: Recipe, onClick: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    RecipeActionWrapper(recipe, onClick, onEdit, onDelete) {
        Card(
            modifier = Modifier.width(168.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = AppSurface.copy(alpha = 0.96f), contentColor = AppText),
            elevation = CardDefaults.cardElevation(5.dp),
            border = BorderStroke(1.dp, AppBorder.copy(alpha = 0.42f))
        ) {
            Column {
                // The picture area is 132 dp tall, and the rating pill is aligned bottom-start
                // over the darkened part of the gradient.
                Box(Modifier.height(132.dp).fillMaxWidth()) {
                    RecipeVisual(recipe, Modifier.fillMaxSize(), showOverlay = true)

                    Row(
                        modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (recipe.rating != null) {
                            // firstStar is false here, so the star follows the number.
                            RatingPill(rating = recipe.rating, firstStar = false)
                        }
                    }
                }

                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(recipe.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

@Composable
fun RecipeListCard(recipe: Recipe, modifier: Modifier = Modifier, onClick: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The caller's modifier goes to the wrapper's gesture Box, not to the Card, so layout
    // modifiers such as padding also apply to the touch area.
    RecipeActionWrapper(recipe, onClick, onEdit, onDelete, modifier) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = AppSurface, contentColor = AppText),
            elevation = CardDefaults.cardElevation(1.dp)
        ) {
            Row(Modifier.padding(9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // clip comes before background so the thumbnail and its fill share the 14 dp
                // rounded corners.
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)).background(AppSurfaceAlt)) {
                    RecipeVisual(recipe, Modifier.fillMaxSize())
                }

                // weight(1f) gives the text all width left after the thumbnail and the pill, so
                // long titles ellipsize instead of pushing the pill out.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(recipe.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold, fontSize = 15.sp)

                    if (recipe.tags.isNotEmpty()) {
                        // At most the first two tags are shown; for tags [Pasta, Schnell, Vegan]
                        // this reads "Pasta • Schnell".
                        Text(recipe.tags.take(2).joinToString(" • "), fontSize = 11.sp, color = AppTextSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }

                if (recipe.rating != null) {
                    RatingPill(rating = recipe.rating, firstStar = true)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    }
                }
            }
        }
    }
}

/**
 * The rating with a star, before the number when firstStar is set, else after it.
 */
@Composable
fun RatingPill(rating: Double, firstStar: Boolean) {
    Surface(shape = RoundedCornerShape(50), color = Color.Black.copy(alpha = 0.55f), contentColor = Color.White) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // The star is built once as a lambda so the same icon can be placed before or after
            // the number.
            val star = @Composable { Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(13.dp), tint = Color(0xFFFFC107)) }
            if (firstStar) star()
            // German locale gives a comma decimal with one digit, e.g. 3.14 becomes "3,1".
            Text(String.format(java.util.Locale.GERMANY, "%.1f", rating), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            if (!firstStar) star()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipeActionWrapper(recipe: Recipe, onClick: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Remembered per wrapper instance, so every card owns its own sheet and dialog state.
    var showActions by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The gesture sits on the Box around the whole content, so a tap anywhere on the card counts.
    Box(
        modifier = modifier.fiveSecondPress(
            onClick = onClick,
            onFiveSecondHold = { showActions = true }
        ),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }

    if (showActions) {
        ModalBottomSheet(
            onDismissRequest = { showActions = false },
            containerColor = AppSurface,
            contentColor = AppText
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp)) {
                Text(recipe.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                // The sheet is hidden before onEdit runs, so it does not remain open over whatever
                // onEdit shows.
                FilledTonalButton(onClick = { showActions = false; onEdit() }, modifier = Modifier.fillMaxWidth()) { Text("Rezept bearbeiten") }
                Spacer(Modifier.height(8.dp))
                // This button deletes nothing itself; it swaps the sheet for the confirmation
                // dialog.
                OutlinedButton(onClick = { showActions = false; confirmDelete = true }, modifier = Modifier.fillMaxWidth()) { Text("Rezept löschen") }
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    if (confirmDelete) {
        // Dismissing by tapping outside or choosing Abbrechen only clears the flag; onDelete is
        // reached only through Löschen.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("Löschen") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") } },
            title = { Text("Rezept löschen?") },
            text = { Text("„${recipe.title}“ wird dauerhaft aus der App entfernt.") }
        )
    }
}

/**
 * pointerInput is keyed on both callbacks, so the gesture coroutine restarts when either lambda
 * changes instead of calling a stale one.
 */
fun Modifier.fiveSecondPress(
    onClick: () -> Unit,
    onFiveSecondHold: () -> Unit
): Modifier = pointerInput(onClick, onFiveSecondHold) {
    awaitEachGesture {
        // requireUnconsumed = false starts tracking even when a child has already consumed the
        // down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        // A wall-clock deadline: a press at t = 0 gives a deadline of 5000 ms, and each moving
        // event may push it further out.
        var activeUntil = System.currentTimeMillis() + 5_000L
        // Set once the finger has left the touch slop or a scrolling parent consumed the movement.
        var moved = false

        while (true) {
            val remainingMillis = activeUntil - System.currentTimeMillis()
            // Catches a deadline that passed while the previous event was being handled, before
            // waiting again.
            if (remainingMillis <= 0L) {
                onFiveSecondHold()
                waitForUpOrCancellation()
                return@awaitEachGesture
            }

            // The timeout is the time left until the deadline, not a fixed five seconds. For
            // example, a Move beyond the touch slop at 3.2 s sets a new deadline 5 s later, and the
            // next wait is about 5000 ms.
            val event = withTimeoutOrNull(remainingMillis) {
                // In the Main pass children see the event first, so a scrolling child's
                // consumption shows up here as isConsumed.
                awaitPointerEvent(PointerEventPass.Main)
            }

            when {
                event == null -> {
                    // Five seconds elapsed while the finger was still down.
                    onFiveSecondHold()
                    // Waiting for the finger to lift ensures the release after a hold never also
                    // fires onClick.
                    waitForUpOrCancellation()
                    return@awaitEachGesture
                }

                // Release is checked before Move, so lifting the finger always ends the gesture.
                // A release before the deadline counts as a click only if the finger did not move
                // away, so lifting it after scrolling opens nothing.
                event.changes.all { !it.pressed } -> {
                    // Short distinct tap: start the normal recipe view.
                    if (!moved && event.changes.none { it.isConsumed }) onClick()
                    return@awaitEachGesture
                }

                event.type == PointerEventType.Move -> {
                    // A movement beyond the touch slop restarts the 5 second countdown; the jitter
                    // of a finger held still does not.
                    if (event.changes.any { it.isConsumed || (it.id == down.id && (it.position - down.position).getDistance() > viewConfiguration.touchSlop) }) {
                        // moved stays true for the rest of the gesture, so a later release within
                        // the deadline no longer counts as a click.
                        moved = true
                        activeUntil = System.currentTimeMillis() + 5_000L
                    }
                }

                // Reached when the first finger lifts while another finger is still down; the
                // gesture ends with neither click nor hold.
                event.changes.any { it.id == down.id && !it.pressed } -> {
                    return@awaitEachGesture
                }
            }
        }
    }
}
