/*
 * Turns the stored recipes plus the theme and font settings into one indented JSON text, with each
 * recipe's image embedded as Base64, and turns such text back into recipes. restoreBackup first
 * parses and decodes every entry into ParsedRecipe values. Only then does it clear the image
 * storage and write the decoded images anew, so a malformed backup fails before anything is
 * deleted. autoBackupProtectionData runs createBackup on the IO dispatcher and writes the result
 * to a fixed file.
 */
package de.minotra.kochrezepte

import android.content.Context
import android.util.Base64
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object BackupManager {
    /**
     * Written as formatVersion at the root of every backup.
     */
    private const val BACKUP_FORMAT_VERSION = 1

    fun createBackup(
        context: Context,
        recipes: List<Recipe>,
        themeMode: String,
        brandFont: String
    ): String {
        val recipesArray = JSONArray()

        recipes.forEach { recipe ->
            val imageFile = RecipeImageStorage.fileFor(context, recipe.imagePath)
            // A recipe without a resolvable image file, or whose file no longer exists, gets JSON
            // null instead of image data. NO_WRAP keeps the Base64 text on one line inside the
            // JSON string.
            val imageBase64 = imageFile
                ?.takeIf { it.exists() }
                ?.readBytes()
                ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

            val recipeObject = JSONObject().apply {
                put("id", recipe.id)
                put("title", recipe.title)
                put("category", recipe.category)
                put("favorite", recipe.favorite)
                put("ingredients", JSONArray(recipe.ingredients))
                put("steps", JSONArray(recipe.steps))
                // A null cookingSteps list is stored as explicit JSON null, which restoreBackup
                // turns back into null rather than an empty list.
                put("cookingSteps", recipe.cookingSteps?.let { JSONArray(it) } ?: JSONObject.NULL)
                put("imageBase64", imageBase64 ?: JSONObject.NULL)
            }

            recipesArray.put(recipeObject)
        }

        // toString(2) indents by two spaces, while each image still sits in one long string.
        return JSONObject().apply {
            put("formatVersion", BACKUP_FORMAT_VERSION)
            put("app", "DD-Kochen")
            put("appVersion", BuildConfig.VERSION_NAME)
            put("themeMode", themeMode)
            put("brandFont", brandFont)
            put("recipes", recipesArray)
        }.toString(2)
    }

    fun restoreBackup(context: Context, raw: String): RestoredBackup {
        // A missing required key (recipes, id, title, category, ingredients or steps) throws
        // JSONException during this parsing, before any storage is touched.
        val root = JSONObject(raw)
        val recipesArray = root.getJSONArray("recipes")

        val parsedRecipes = buildList {
            for (index in 0 until recipesArray.length()) {
                val item = recipesArray.getJSONObject(index)
                // favorite defaults to false when absent. An image stored as JSON null comes back
                // from optString as the text null, so that text and blank text both count as no
                // image. Invalid Base64 makes decode throw here, still before storage is cleared.
                add(
                    ParsedRecipe(
                        id = item.getString("id"),
                        title = item.getString("title"),
                        category = item.getString("category"),
                        favorite = item.optBoolean("favorite", false),
                        ingredients = item.getJSONArray("ingredients").toStringList(),
                        steps = item.getJSONArray("steps").toStringList(),
                        cookingSteps = item.takeIf { it.has("cookingSteps") && !it.isNull("cookingSteps") }
                            ?.getJSONArray("cookingSteps")
                            ?.toStringList(),
                        imageBytes = item.optString("imageBase64", "")
                            .takeIf { it.isNotBlank() && it != "null" }
                            ?.let { Base64.decode(it, Base64.DEFAULT) }
                    )
                )
            }
        }

        // Runs only after every entry has parsed and decoded, so any exception above leaves the
        // existing images in place.
        RecipeImageStorage.clearAll(context)

        // The image path is whatever writeBackupImage returns for the recipe id. Recipes without
        // image bytes get a null path.
        val restoredRecipes = parsedRecipes.map { parsed ->
            val imagePath = parsed.imageBytes?.let { bytes ->
                RecipeImageStorage.writeBackupImage(context, parsed.id, bytes)
            }

            Recipe(
                id = parsed.id,
                title = parsed.title,
                category = parsed.category,
                ingredients = parsed.ingredients,
                steps = parsed.steps,
                cookingSteps = parsed.cookingSteps,
                favorite = parsed.favorite,
                imagePath = imagePath
            )
        }

        // Blank or missing theme and font values become null, so the caller can tell an absent
        // setting from a stored one.
        return RestoredBackup(
            recipes = restoredRecipes,
            themeMode = root.optString("themeMode", "").takeIf { it.isNotBlank() },
            brandFont = root.optString("brandFont", "").takeIf { it.isNotBlank() }
        )
    }

    private fun JSONArray.toStringList(): List<String> {
        return buildList {
            for (index in 0 until length()) {
                add(getString(index))
            }
        }
    }

    private data class ParsedRecipe(
        val id: String,
        val title: String,
        val category: String,
        val favorite: Boolean,
        val ingredients: List<String>,
        val steps: List<String>,
        val cookingSteps: List<String>?,
        val imageBytes: ByteArray?
    )
}

/**
 * The app's own protection backup: the stored recipes with the stored theme and font, in one file in
 * the app's private storage that each run replaces.
 */
suspend fun autoBackupProtectionData(context: Context) = withContext(Dispatchers.IO) {
    val settings = AppSettingsStore(context)
    // Reads the recipes and both settings fresh from their stores, so the file reflects their
    // state at call time. Embedded images make the file grow with their size.
    val backup = BackupManager.createBackup(context, RecipeStore(context).load(), settings.loadThemeMode(), settings.loadBrandFont())
    File(context.filesDir, "auto_backup.json").writeText(backup, Charsets.UTF_8)
}
