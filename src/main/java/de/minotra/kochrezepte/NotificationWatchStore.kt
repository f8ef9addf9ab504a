/*
 * Persists what the notification watcher has already seen, in private shared preferences. It keeps
 * the last version code notified about and a snapshot of recipe ids with each recipe's revision
 * and active flag. saveRecipeSnapshot writes all of this through one editor applied asynchronously
 * and marks the baseline as initialized.
 */
package de.minotra.kochrezepte

import android.content.Context

class NotificationWatchStore(context: Context) {
    private val prefs = context.getSharedPreferences("notification_watch_v1", Context.MODE_PRIVATE)

    /**
     * Returns 0 until a version code has been stored.
     */
    fun lastNotifiedVersionCode(): Long = prefs.getLong(KEY_LAST_VERSION_CODE, 0L)

    fun setLastNotifiedVersionCode(versionCode: Long) {
        prefs.edit().putLong(KEY_LAST_VERSION_CODE, versionCode).apply()
    }

    fun isRecipeBaselineInitialized(): Boolean = prefs.getBoolean(KEY_RECIPE_BASELINE_INITIALIZED, false)

    fun knownRecipeIds(): Set<String> = prefs.getStringSet(KEY_KNOWN_RECIPE_IDS, emptySet())?.toSet().orEmpty()

    fun recipeRevision(id: String): Int = prefs.getInt("recipe_revision_$id", 0)

    fun saveRecipeSnapshot(states: List<PublishedRecipeRemoteState>) {
        val editor = prefs.edit()
        // The id set is replaced as a whole, but per-recipe keys for ids that drop out are left in
        // place.
        editor.putStringSet(KEY_KNOWN_RECIPE_IDS, states.map { it.id }.toSet())
        states.forEach { state ->
            editor.putInt("recipe_revision_${state.id}", state.revision)
            editor.putBoolean("recipe_active_${state.id}", state.active)
        }
        editor.putBoolean(KEY_RECIPE_BASELINE_INITIALIZED, true)
        editor.apply()
    }

    companion object {
        private const val KEY_LAST_VERSION_CODE = "last_notified_version_code"
        private const val KEY_RECIPE_BASELINE_INITIALIZED = "recipe_baseline_initialized"
        private const val KEY_KNOWN_RECIPE_IDS = "known_recipe_ids"
    }
}
