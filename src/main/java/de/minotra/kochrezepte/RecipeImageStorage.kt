/*
 * Stores recipe images as JPEG files in a folder under the app's files directory. Callers get back
 * paths relative to that directory, and fileFor resolves them again. Each image is named after its
 * storage key, so saving under the same key overwrites the file. copyFromUri reads the source up
 * to three times: once for the size, once to decode downsampled, and once for a raw copy if
 * decoding fails. copyFromUri and saveBitmap return null on any error, while writeBackupImage
 * throws.
 */
package de.minotra.kochrezepte

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

object RecipeImageStorage {
    private const val IMAGE_DIR = "recipe_images"
    private const val MAX_IMAGE_EDGE = 1280

    fun copyFromUri(context: Context, uri: Uri, storageKey: String): String? {
        return runCatching {
            val imageDir = File(context.filesDir, IMAGE_DIR).apply { mkdirs() }
            val target = File(imageDir, "$storageKey.jpg")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }
            // Downsample by powers of two until both edges fit within twice the maximum edge
            var sampleSize = 1
            // Example: a 5000×3000 source fails at 1 (5000 > 2560) and fits at 2 (2500×1500), so
            // it is decoded at about 2500×1500.
            while (bounds.outWidth / sampleSize > MAX_IMAGE_EDGE * 2 || bounds.outHeight / sampleSize > MAX_IMAGE_EDGE * 2) {
                sampleSize *= 2
            }
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize.coerceAtLeast(1)
            }
            val bitmap = context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOptions)
            }
            if (bitmap != null) {
                target.outputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out)
                }
                // The bitmap is created here and is no longer needed after compressing, so it is
                // recycled.
                bitmap.recycle()
            } else {
                // If decoding fails, the original bytes are copied as they are. If the stream
                // cannot be opened, the inline return leaves copyFromUri with null.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                } ?: return null
            }
            "$IMAGE_DIR/${target.name}"
        }.getOrNull()
    }

    fun saveBitmap(context: Context, bitmap: Bitmap, storageKey: String): String? {
        return runCatching {
            val imageDir = File(context.filesDir, IMAGE_DIR).apply { mkdirs() }
            val target = File(imageDir, "$storageKey.jpg")
            target.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 84, output)
            }
            "$IMAGE_DIR/${target.name}"
        }.getOrNull()
    }

    fun fileFor(context: Context, relativePath: String?): File? {
        // Null or blank paths give null, which RecipeImage treats as "no image".
        if (relativePath.isNullOrBlank()) return null
        val file = File(context.filesDir, relativePath)
        // Paths such as "../x" that resolve outside the files directory are rejected.
        return if (isWithin(context.filesDir, file)) file else null
    }

    fun delete(context: Context, relativePath: String?) {
        fileFor(context, relativePath)?.delete()
    }

    fun clearAll(context: Context) {
        // After this call, stored relative paths point to missing files and RecipeImage falls back
        // to its placeholder.
        File(context.filesDir, IMAGE_DIR).deleteRecursively()
    }

    fun writeBackupImage(context: Context, recipeId: String, bytes: ByteArray): String {
        val imageDir = File(context.filesDir, IMAGE_DIR).apply { mkdirs() }
        val target = File(imageDir, "$recipeId.jpg")
        // A recipeId containing separators or ".." that escapes the folder throws
        // IllegalArgumentException instead of writing.
        require(isWithin(imageDir, target)) { "Invalid image name" }
        target.writeBytes(bytes)
        return "$IMAGE_DIR/${target.name}"
    }

    private fun isWithin(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        val filePath = file.canonicalPath
        // The appended separator stops sibling folders with a matching prefix, such as "files2",
        // from passing. It also means the base folder itself does not count as inside.
        return filePath.startsWith(basePath + File.separator)
    }
}
