/*
 * Keeps publication sync state in private SharedPreferences: a set of known published ids, a set
 * of ids the user deleted, and revision, hash and image keys per id. markSynced and markWithdrawn
 * add an id to the known set, and detachFromPublication removes it from both sets and clears its
 * keys.
 */
package de.minotra.kochrezepte

import android.content.Context

class PublishedRecipeSyncStore(context: Context) {
    private val prefs = context.getSharedPreferences("published_recipe_sync", Context.MODE_PRIVATE)

    fun isPublished(id: String): Boolean = id in knownIds()

    /**
     * The returned set is copied because SharedPreferences forbids changing the instance
     * getStringSet hands out; an absent key gives an empty set.
     */
    fun knownIds(): Set<String> = prefs.getStringSet(KEY_KNOWN_IDS, emptySet())?.toSet().orEmpty()

    fun deletedIds(): Set<String> = prefs.getStringSet(KEY_DELETED_IDS, emptySet())?.toSet().orEmpty()

    fun markDeletedByUser(id: String) {
        // Deletions are recorded only for ids already in the known set.
        if (!isPublished(id)) return
        val ids = deletedIds().toMutableSet()
        // Writes only when the id is new, so repeating the call changes nothing.
        if (ids.add(id)) prefs.edit().putStringSet(KEY_DELETED_IDS, ids).apply()
    }

    fun revision(id: String): Int = prefs.getInt("revision_$id", 0)

    fun remoteHash(id: String): String? = prefs.getString("hash_$id", null)

    fun syncedImagePath(id: String): String? = prefs.getString("image_$id", null)

    fun markSynced(id: String, revision: Int, remoteHash: String, imagePath: String?) {
        val known = knownIds().toMutableSet().apply { add(id) }
        prefs.edit()
            .putStringSet(KEY_KNOWN_IDS, known)
            .putInt("revision_$id", revision)
            .putString("hash_$id", remoteHash)
            .also { editor ->
                if (imagePath == null) editor.remove("image_$id") else editor.putString("image_$id", imagePath)
            }
            .apply()
    }

    /**
     * The id stays known with its new revision, but remoteHash and syncedImagePath return null
     * afterwards.
     */
    fun markWithdrawn(id: String, revision: Int) {
        val known = knownIds().toMutableSet().apply { add(id) }
        prefs.edit()
            .putStringSet(KEY_KNOWN_IDS, known)
            .putInt("revision_$id", revision)
            .remove("hash_$id")
            .remove("image_$id")
            .apply()
    }

    fun detachFromPublication(id: String) {
        val known = knownIds().toMutableSet().apply { remove(id) }
        val deleted = deletedIds().toMutableSet().apply { remove(id) }
        prefs.edit()
            .putStringSet(KEY_KNOWN_IDS, known)
            .putStringSet(KEY_DELETED_IDS, deleted)
            .remove("revision_$id")
            .remove("hash_$id")
            .remove("image_$id")
            .apply()
    }

    companion object {
        private const val KEY_KNOWN_IDS = "known_ids_v1"
        private const val KEY_DELETED_IDS = "deleted_ids_v1"
    }
}
