/*
 * Shows a recipe's stored image, or a grey placeholder with text when there is no image.
 * RecipeImageStorage.fileFor turns the relative path into a file. The file is decoded to a bitmap
 * and cached across recompositions. RecipeImagePreview only clips and labels the modifier, then
 * hands off to RecipeImage.
 */
package de.minotra.kochrezepte

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
fun RecipeImage(imagePath: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val file = remember(imagePath) { RecipeImageStorage.fileFor(context, imagePath) }
    // The modification time is read on every recomposition. Overwriting a file at the same path
    // then changes the cache key and forces a fresh decode; a missing file gives 0L.
    val lastModified = if (file?.exists() == true) file.lastModified() else 0L
    val bitmap = remember(imagePath, lastModified) {
        if (file != null && file.exists()) {
            BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
        } else {
            null
        }
    }

    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "Gerichtbild",
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        // The placeholder is shown when the path is null or rejected, the file is missing, or
        // decoding returns null.
        Box(
            modifier = modifier.background(AppSurfaceAlt),
            contentAlignment = Alignment.Center
        ) {
            Text("Bild nicht verfügbar", color = AppTextSecondary)
        }
    }
}

@Composable
fun RecipeImagePreview(path: String?, modifier: Modifier, contentDescription: String, shape: Shape) {
    // The caller's description is set through semantics on the modifier, so it also applies when
    // the placeholder box is shown.
    RecipeImage(path, modifier.clip(shape).semantics { this.contentDescription = contentDescription })
}
