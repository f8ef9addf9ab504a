/*
 * Fetches the public recipe list and reconciles it with the local recipes, counting and naming
 * each addition, update, deletion and skip. PublishedRecipeSyncStore holds per-id state: whether
 * the recipe is published, its last revision, the content hash of the last synced remote version
 * and the image path the sync wrote. A local recipe is overwritten or removed only while its
 * content hash still equals that stored hash; otherwise it counts as edited locally and is skipped
 * or detached. Withdrawn entries are handled first, then ids in the deleted set are ignored, then
 * recipes are added, adopted or updated. All work runs on the IO dispatcher, and any exception
 * becomes a failed Result.
 */
package de.minotra.kochrezepte

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun PublishedRecipeManager.syncIo(
    endpoint: String,
    context: Context,
    localRecipes: List<Recipe>
): Result<PublishedRecipeSyncResult> = withContext(Dispatchers.IO) {
    runCatching {
        // A blank endpoint throws here, so the caller gets a failed Result carrying this message.
        require(endpoint.isNotBlank()) { "Server-Adresse fehlt." }

        val remoteArray = getJson(
            actionUrl(endpoint, "list")
        ).optJSONArray("recipes") ?: JSONArray()
        val state = PublishedRecipeSyncStore(context)
        val deletedIds = state.deletedIds()
        val recipes = localRecipes.toMutableList()
        var added = 0
        var updated = 0
        var deleted = 0
        var skipped = 0
        val addedRecipes = mutableListOf<String>()
        val updatedRecipes = mutableListOf<String>()
        val deletedRecipes = mutableListOf<String>()
        val skippedRecipes = mutableListOf<String>()

        for (i in 0 until remoteArray.length()) {
            val remoteJson = remoteArray.getJSONObject(i)
            val id = remoteJson.optString("id").trim()
            if (id.isBlank()) continue
            // A missing or non-positive revision counts as 1.
            val revision = remoteJson.optInt("revision", 1).coerceAtLeast(1)
            val active = remoteJson.optBoolean("active", true)
            val localIndex = recipes.indexOfFirst { recipe -> recipe.id == id }

            if (!active) {
                // Withdrawn ids that the store never marked as published are ignored, so a local
                // recipe that merely shares the id is left alone.
                if (!state.isPublished(id)) continue
                if (localIndex < 0) {
                    state.markWithdrawn(id, revision)
                    continue
                }
                // A withdrawn recipe is removed only if it was not changed locally.
                val local = recipes[localIndex]
                val previousHash = state.remoteHash(id)
                // If the recipe's image path differs from the one the sync stored, the user has
                // set their own image.
                val hasCustomImage = local.imagePath != state.syncedImagePath(id)
                val isCurrentRemote = previousHash != null &&
                    PublishedRecipeManager.contentHash(local) == previousHash &&
                    !hasCustomImage
                if (isCurrentRemote) {
                    state.syncedImagePath(id)?.let { RecipeImageStorage.delete(context, it) }
                    recipes.removeAt(localIndex)
                    state.markWithdrawn(id, revision)
                    deleted++
                    deletedRecipes += local.title
                } else {
                    // An edited recipe stays in the list as a purely local one and is reported as
                    // skipped.
                    state.detachFromPublication(id)
                    skipped++
                    skippedRecipes += local.title
                }
                continue
            }

            if (deletedIds.contains(id)) continue
            val remoteRecipe = parseRemoteRecipe(remoteJson)
            val remoteHash = contentHash(remoteRecipe)
            val imageUrl = remoteJson.optString("imageUrl")
                .takeIf { it.isNotBlank() && it != "null" }

            if (localIndex < 0) {
                // A bundled sample recipe that the user deleted is not brought back by the sync.
                val isDeletedBundled = SampleRecipes.all.any { it.id == id } &&
                    isBundledRecipeDeleted(context, id)
                if (isDeletedBundled) continue
                val imagePath = downloadRecipeImage(context, id, revision, imageUrl)
                recipes += remoteRecipe.copy(imagePath = imagePath)
                state.markSynced(id, revision, remoteHash, imagePath)
                added++
                addedRecipes += remoteRecipe.title
                continue
            }

            val local = recipes[localIndex]
            if (!state.isPublished(id)) {
                // A local recipe may only be taken over if it is still the unchanged bundled default.
                val bundledRecipe = SampleRecipes.all.firstOrNull { recipe -> recipe.id == id }
                val isUnchangedBundledDefault = bundledRecipe != null &&
                    contentHash(local) == contentHash(bundledRecipe)
                if (!isUnchangedBundledDefault) {
                    skipped++
                    skippedRecipes += remoteRecipe.title
                    continue
                }
                // A new image is downloaded only when the local recipe has none. The store then
                // records just that downloaded path, so an existing local image is not treated as
                // a synced one.
                val downloadedImagePath = if (local.imagePath == null) {
                    downloadRecipeImage(context, id, revision, imageUrl)
                } else {
                    null
                }
                recipes[localIndex] = remoteRecipe.copy(
                    favorite = local.favorite,
                    imagePath = local.imagePath ?: downloadedImagePath
                )
                state.markSynced(id, revision, remoteHash, downloadedImagePath)
                updated++
                updatedRecipes += remoteRecipe.title
                continue
            }

            // A remote revision equal to or below the stored one has already been applied.
            if (revision <= state.revision(id)) continue
            val previousRemoteHash = state.remoteHash(id)
            // A null stored hash or a changed local hash means the local copy was edited, so the
            // remote version must not overwrite it.
            if (previousRemoteHash == null || contentHash(local) != previousRemoteHash) {
                skipped++
                skippedRecipes += remoteRecipe.title
                continue
            }

            // Replace the synced image only while the recipe still uses it.
            val currentSyncedImagePath = state.syncedImagePath(id)
            // For example, if local.imagePath equals the stored synced path and the server still
            // sends an imageUrl, the new image is downloaded and the old file is deleted. If the
            // server sends no imageUrl, the old file is deleted and the recipe loses its image. A
            // failed download keeps the old path.
            val syncedImagePath = if (local.imagePath == currentSyncedImagePath) {
                if (imageUrl == null) {
                    currentSyncedImagePath?.let { RecipeImageStorage.delete(context, it) }
                    null
                } else {
                    val downloadedImagePath = downloadRecipeImage(context, id, revision, imageUrl)
                    if (downloadedImagePath == null) {
                        currentSyncedImagePath
                    } else {
                        if (
                            currentSyncedImagePath != null &&
                            currentSyncedImagePath != downloadedImagePath
                        ) {
                            RecipeImageStorage.delete(context, currentSyncedImagePath)
                        }
                        downloadedImagePath
                    }
                }
            } else {
                local.imagePath
            }

            recipes[localIndex] = remoteRecipe.copy(
                favorite = local.favorite,
                imagePath = syncedImagePath
            )
            // When the user has a custom image, the old synced path stays recorded. That keeps the
            // custom image distinguishable in later runs.
            state.markSynced(
                id,
                revision,
                remoteHash,
                if (local.imagePath == currentSyncedImagePath) {
                    syncedImagePath
                } else {
                    currentSyncedImagePath
                }
            )
            updated++
            updatedRecipes += remoteRecipe.title
        }

        // Counters count every handled entry, while the title lists are deduplicated, so two
        // recipes with the same title appear once.
        PublishedRecipeSyncResult(
            recipes,
            added,
            updated,
            deleted,
            skipped,
            addedRecipes.distinct(),
            updatedRecipes.distinct(),
            deletedRecipes.distinct(),
            skippedRecipes.distinct()
        )
    }
}
