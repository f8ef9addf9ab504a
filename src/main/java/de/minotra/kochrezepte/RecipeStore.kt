/*
 * Keeps the recipe list as one JSON string in private SharedPreferences and reconciles it with the
 * bundled SampleRecipes. On first run load seeds the bundled set. Otherwise it decodes the stored
 * list, runs a one-time migration that records absent legacy ids as user deletions, and then
 * appends bundled recipes that are neither stored nor deleted. markBundledRecipeDeleted feeds the
 * same deleted-id set and also reports every deletion to PublishedRecipeSyncStore.
 */
package de.minotra.kochrezepte

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class RecipeStore(context: Context) {
    private val prefs = context.getSharedPreferences("recipe_store", Context.MODE_PRIVATE)
    private val publishedSyncStore = PublishedRecipeSyncStore(context)

    fun load(): List<Recipe> {
        val raw = prefs.getString(KEY_RECIPES, null)
        // An absent or blank value counts as first run: the bundled recipes are stored and the
        // migration flag is set, so no bundled id is ever treated as deleted by the migration.
        if (raw.isNullOrBlank()) {
            val seeded = SampleRecipes.all
            save(seeded)
            prefs.edit().putBoolean(KEY_BUNDLED_MERGE_MIGRATED, true).apply()
            return seeded
        }
        // If decoding fails, for example because an id or title is missing, the bundled list is
        // returned and the stored JSON stays untouched. The migration must run before the merge,
        // so that a legacy id missing from storage, such as r05, is marked deleted instead of
        // being re-added.
        return runCatching { decode(raw) }
            .getOrElse { SampleRecipes.all }
            .let { stored ->
                migrateLegacyBundledDeletions(stored)
                mergeMissingBundledRecipes(stored)
            }
    }

    fun save(recipes: List<Recipe>) {
        prefs.edit().putString(KEY_RECIPES, encode(recipes)).apply()
    }

    fun markBundledRecipeDeleted(id: String) {
        publishedSyncStore.markDeletedByUser(id)
        // Only bundled ids are recorded, because the merge only re-adds bundled recipes; an id
        // that is already recorded causes no write.
        val isBundledRecipe = SampleRecipes.all.any { it.id == id }
        if (!isBundledRecipe) return

        val deletedIds = deletedBundledRecipeIds().toMutableSet()
        if (deletedIds.add(id)) {
            prefs.edit()
                .putStringSet(KEY_DELETED_BUNDLED_RECIPE_IDS, deletedIds)
                .apply()
        }
    }

    private fun mergeMissingBundledRecipes(stored: List<Recipe>): List<Recipe> {
        val existingIds = stored.mapTo(mutableSetOf()) { it.id }
        val deletedIds = deletedBundledRecipeIds()
        val missing = SampleRecipes.all.filter { recipe ->
            recipe.id !in existingIds && recipe.id !in deletedIds
        }
        if (missing.isEmpty()) return stored

        // Missing bundled recipes are appended after the stored ones, and the combined list is
        // saved.
        val merged = stored + missing
        save(merged)
        return merged
    }

    private fun migrateLegacyBundledDeletions(stored: List<Recipe>) {
        // This runs at most once, because the flag is written in the same edit as the deleted ids.
        if (prefs.getBoolean(KEY_BUNDLED_MERGE_MIGRATED, false)) return

        val existingIds = stored.mapTo(mutableSetOf()) { it.id }
        val deletedIds = deletedBundledRecipeIds().toMutableSet()
        deletedIds += LEGACY_BUNDLED_RECIPE_IDS.filter { it !in existingIds }
        prefs.edit()
            .putStringSet(KEY_DELETED_BUNDLED_RECIPE_IDS, deletedIds)
            .putBoolean(KEY_BUNDLED_MERGE_MIGRATED, true)
            .apply()
    }

    private fun deletedBundledRecipeIds(): Set<String> {
        return prefs.getStringSet(KEY_DELETED_BUNDLED_RECIPE_IDS, emptySet())
            ?.toSet()
            ?: emptySet()
    }

    private fun encode(recipes: List<Recipe>): String {
        val array = JSONArray()
        recipes.forEach { recipe ->
            array.put(JSONObject().apply {
                put("id", recipe.id)
                put("title", recipe.title)
                put("category", recipe.category)
                put("favorite", recipe.favorite)
                put("imagePath", recipe.imagePath ?: JSONObject.NULL)
                put("ingredients", JSONArray(recipe.ingredients))
                put("steps", JSONArray(recipe.steps))
                // Missing image paths and cooking steps are written as JSON null, which decode
                // reads back as null.
                put("cookingSteps", recipe.cookingSteps?.let(::JSONArray) ?: JSONObject.NULL)
            })
        }
        return array.toString()
    }

    private fun decode(raw: String): List<Recipe> {
        val array = JSONArray(raw)
        val recipes = mutableListOf<Recipe>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            // Stored categories with these misspellings are corrected on every read; the corrected
            // text is persisted only when the list is next saved.
            val category = obj.getString("category")
                .replace("Airfreyer", "Airfryer")
                .replace("Aufläufte", "Aufläufe")
            recipes += Recipe(
                id = obj.getString("id"),
                title = obj.getString("title"),
                category = category,
                ingredients = obj.getJSONArray("ingredients").toStringList(),
                steps = obj.getJSONArray("steps").toStringList(),
                cookingSteps = if (obj.has("cookingSteps") && !obj.isNull("cookingSteps")) {
                    obj.getJSONArray("cookingSteps").toStringList()
                } else {
                    null
                },
                favorite = obj.optBoolean("favorite", false),
                imagePath = obj.optString("imagePath", "").takeIf { it.isNotBlank() && it != "null" },
            )
        }
        return recipes
    }

    private fun JSONArray.toStringList(): List<String> {
        val result = mutableListOf<String>()
        for (i in 0 until length()) {
            result += getString(i)
        }
        return result
    }

    companion object {
        private const val KEY_RECIPES = "recipes_json_v1"
        private const val KEY_DELETED_BUNDLED_RECIPE_IDS = "deleted_bundled_recipe_ids_v1"
        private const val KEY_BUNDLED_MERGE_MIGRATED = "bundled_recipe_merge_migrated_v1"
        /**
         * Ids whose absence from storage is read, during the one-time migration, as an earlier
         * user deletion.
         */
        private val LEGACY_BUNDLED_RECIPE_IDS = setOf(
            "r01", "r02", "r03", "r04", "r05", "r06", "r07", "r08",
            "r09", "r10", "r11", "r12", "r13", "r14", "r15", "r16",
            "r17", "r18", "r19", "r20", "r21", "r22", "r23", "r24",
            "r25", "r26", "r27", "r28", "r29", "r30",
        )
    }
}
