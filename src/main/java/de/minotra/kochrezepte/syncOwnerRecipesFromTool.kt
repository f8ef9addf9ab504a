/*
 * Pulls the owner's recipe list from the server and merges only entries whose source is "tool" and
 * that are active into a copy of the local recipe list, returning it with counts of added and
 * updated recipes. OwnerRecipeSyncStore keeps the last applied revision per id, so a remote recipe
 * is applied only when its revision is higher than that stored value. A blank endpoint or token
 * returns the local list unchanged with zero counts. All work runs on the IO dispatcher, and any
 * exception becomes a failed Result.
 */
package de.minotra.kochrezepte

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun PublishedRecipeManager.syncOwnerFromToolIo(
    endpoint: String,
    token: String,
    localRecipes: List<Recipe>,
    context: Context
): Result<OwnerRecipeSyncResult> = withContext(Dispatchers.IO) {
    runCatching {
        if (endpoint.isBlank() || token.isBlank()) {
            OwnerRecipeSyncResult(localRecipes, 0, 0)
        } else {
            val remoteArray = postForm(
                actionUrl(endpoint, "owner-list"),
                token,
                emptyMap()
            ).optJSONArray("recipes") ?: JSONArray()
            val state = OwnerRecipeSyncStore(context)
            val recipes = localRecipes.toMutableList()
            var added = 0
            var updated = 0

            for (i in 0 until remoteArray.length()) {
                val remoteJson = remoteArray.getJSONObject(i)
                if (remoteJson.optString("source") != "tool") continue
                if (!remoteJson.optBoolean("active", true)) continue
                val id = remoteJson.optString("id").trim()
                if (id.isBlank()) continue
                // A missing or non-positive revision counts as 1. With a stored revision of 3, a
                // remote revision of 3 is skipped and a remote revision of 4 is applied.
                val revision = remoteJson.optInt("revision", 1).coerceAtLeast(1)
                if (revision <= state.ownerRevision(id)) continue

                val remoteRecipe = parseRemoteRecipe(remoteJson)
                val imageUrl = remoteJson.optString("imageUrl")
                    .takeIf { it.isNotBlank() && it != "null" }
                val index = recipes.indexOfFirst { recipe -> recipe.id == id }
                val existing = if (index >= 0) recipes[index] else null
                // Without a remote image the recipe has no image; a failed download keeps the old one.
                val imagePath = imageUrl?.let { url ->
                    downloadRecipeImage(
                        context,
                        "owner_$id",
                        revision,
                        url
                    ) ?: existing?.imagePath
                }

                // Remote content replaces the local copy completely. Only the favorite flag is
                // carried over, and it is false for a recipe added here.
                val mergedRecipe = remoteRecipe.copy(
                    favorite = existing?.favorite ?: false,
                    imagePath = imagePath
                )
                if (index >= 0) {
                    recipes[index] = mergedRecipe
                    updated++
                } else {
                    recipes += mergedRecipe
                    added++
                }
                // Storing the revision makes later runs skip this recipe until the server raises
                // its revision again.
                state.markToolRevision(id, revision)
            }

            OwnerRecipeSyncResult(recipes, added, updated)
        }
    }
}
