/*
 * Publishes one recipe, sending its image when one is available, then records the server's
 * revision and a content hash locally; all work runs on the IO dispatcher and any error ends as a
 * failed Result.
 */
package de.minotra.kochrezepte

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun PublishedRecipeManager.publishIo(
    endpoint: String,
    token: String,
    context: Context,
    recipe: Recipe
): Result<PublishedRecipePublishResult> = withContext(Dispatchers.IO) {
    runCatching {
        if (endpoint.isBlank()) throw IllegalArgumentException("Server-Adresse fehlt.")
        if (token.isBlank()) throw IllegalArgumentException("Publisher-Token fehlt.")
        val imageBytes = recipeImageBytes(context, recipe)
        val payload = JSONObject()
            .put("id", recipe.id)
            .put("title", recipe.title)
            .put("category", recipe.category)
            .put("ingredients", JSONArray(recipe.ingredients))
            .put("steps", JSONArray(recipe.steps))
            .put("cookingSteps", recipe.cookingSteps?.let { JSONArray(it) } ?: JSONObject.NULL)
            .put("hasImage", imageBytes != null)
        val json = postMultipart(actionUrl(endpoint, "publish"), token, payload.toString(), imageBytes)
        val revision = json.optInt("revision", 1).coerceAtLeast(1)
        // A literal "null" string is treated like a blank one, so both give a null image URL.
        val imageUrl = json.optString("imageUrl").takeIf { it.isNotBlank() && it != "null" }
        val pushSent = json.optBoolean("pushSent", false)
        val pushInfo = json.optString("pushInfo").takeIf { it.isNotBlank() && it != "null" }
        // The sync store is written only after the post has returned, so a request that throws
        // leaves the previous sync record unchanged.
        PublishedRecipeSyncStore(context).markSynced(recipe.id, revision, contentHash(recipe), recipe.imagePath)
        PublishedRecipePublishResult(revision, imageUrl, pushSent, pushInfo)
    }
}
