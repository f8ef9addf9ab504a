/*
 * Keeps, in private shared preferences, the sets of recipe ids waiting for upload or deletion and
 * a stored revision for each id. Queueing an upload drops a pending delete for the same id, and
 * queueing a delete drops a pending upload. Each change reads the current set, copies it, edits
 * the copy and writes it back.
 */
package de.minotra.kochrezepte

import android.content.Context

class OwnerRecipeSyncStore(context: Context) {
    private val prefs = context.getSharedPreferences("owner_recipe_sync", Context.MODE_PRIVATE)

    fun queueUpload(id: String) {
        prefs.edit()
            .putStringSet(
                KEY_PENDING_UPLOADS,
                pendingUploads().toMutableSet().apply { add(id) },
            )
            .putStringSet(
                KEY_PENDING_DELETES,
                pendingDeletes().toMutableSet().apply { remove(id) },
            )
            .apply()
    }

    fun queueDelete(id: String) {
        prefs.edit()
            .putStringSet(
                KEY_PENDING_UPLOADS,
                pendingUploads().toMutableSet().apply { remove(id) },
            )
            .putStringSet(
                KEY_PENDING_DELETES,
                pendingDeletes().toMutableSet().apply { add(id) },
            )
            .apply()
    }

    /**
     * The copy means callers never hold the set object that the preferences returned.
     */
    fun pendingUploads(): Set<String> = prefs.getStringSet(KEY_PENDING_UPLOADS, emptySet())?.toSet().orEmpty()

    fun pendingDeletes(): Set<String> = prefs.getStringSet(KEY_PENDING_DELETES, emptySet())?.toSet().orEmpty()

    /**
     * Ids with no stored revision read as 0.
     */
    fun ownerRevision(id: String): Int = prefs.getInt("owner_revision_$id", 0)

    fun markUploaded(id: String, revision: Int) {
        prefs.edit()
            .putStringSet(
                KEY_PENDING_UPLOADS,
                pendingUploads().toMutableSet().apply { remove(id) },
            )
            .putInt("owner_revision_$id", revision)
            .apply()
    }

    /**
     * The revision entry is kept after deletion rather than removed.
     */
    fun markDeleted(id: String, revision: Int) {
        prefs.edit()
            .putStringSet(
                KEY_PENDING_DELETES,
                pendingDeletes().toMutableSet().apply { remove(id) },
            )
            .putInt("owner_revision_$id", revision)
            .apply()
    }

    /**
     * Changes only the revision and leaves both queues as they are.
     */
    fun markToolRevision(id: String, revision: Int) {
        prefs.edit()
            .putInt("owner_revision_$id", revision)
            .apply()
    }

    /**
     * Queues every recipe that is not one of the bundled samples, keeps any uploads already
     * pending, and sets a flag so that later calls return at once.
     */
    fun queueExistingPrivateRecipesOnce(recipes: List<Recipe>) {
        if (prefs.getBoolean(KEY_INITIAL_PRIVATE_MIGRATION, false)) return

        val bundledIds = SampleRecipes.all.mapTo(linkedSetOf()) { it.id }
        val uploads = pendingUploads().toMutableSet()
        recipes
            .filter { it.id !in bundledIds }
            .forEach { uploads.add(it.id) }

        prefs.edit()
            .putStringSet(KEY_PENDING_UPLOADS, uploads)
            .putBoolean(KEY_INITIAL_PRIVATE_MIGRATION, true)
            .apply()
    }

    companion object {
        private const val KEY_PENDING_UPLOADS = "pending_uploads_v1"
        private const val KEY_PENDING_DELETES = "pending_deletes_v1"
        private const val KEY_INITIAL_PRIVATE_MIGRATION = "initial_private_migration_v1"
    }
}
