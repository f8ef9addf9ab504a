/*
 * Sends queued owner deletions first and then queued uploads, marking each id in the sync store
 * with the revision the server returns; the result counts the requests that completed.
 */
package de.minotra.kochrezepte

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun PublishedRecipeManager.pushOwnerPendingIo(
    endpoint: String,
    token: String,
    context: Context,
    localRecipes: List<Recipe>
): Result<Int> = withContext(Dispatchers.IO) {
    runCatching {
        // Without an endpoint or a token nothing is sent, and the call succeeds with 0.
        if (endpoint.isBlank() || token.isBlank()) return@runCatching 0
        var pushed = 0
        val syncStore = OwnerRecipeSyncStore(context)
        // Iterate over copies of the pending ids
        syncStore.pendingDeletes().toList().forEach { id ->
            val json = postForm(actionUrl(endpoint, "owner-delete"), token, mapOf("id" to id))
            syncStore.markDeleted(id, json.optInt("revision", 1).coerceAtLeast(1))
            pushed++
        }
        syncStore.pendingUploads().toList().forEach { id ->
            val recipe = localRecipes.firstOrNull { it.id == id } ?: return@forEach
            val imageBytes = recipeImageBytes(context, recipe)
            val payload = JSONObject()
                .put("id", recipe.id)
                .put("title", recipe.title)
                .put("category", recipe.category)
                .put("ingredients", JSONArray(recipe.ingredients))
                .put("steps", JSONArray(recipe.steps))
                .put("cookingSteps", recipe.cookingSteps?.let { JSONArray(it) } ?: JSONObject.NULL)
                .put("hasImage", imageBytes != null)
            val json = postMultipart(actionUrl(endpoint, "owner-push"), token, payload.toString(), imageBytes)
            // A missing revision, or a revision of 0 or below, is stored as 1.
            syncStore.markUploaded(id, json.optInt("revision", 1).coerceAtLeast(1))
            pushed++
        }
        pushed
    }
}
