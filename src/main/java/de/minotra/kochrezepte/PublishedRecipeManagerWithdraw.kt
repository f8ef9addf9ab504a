/*
 * Calls the server's withdraw action for one recipe on the IO dispatcher, clears its local
 * publication state, and returns the server's revision; blank settings or any thrown exception
 * become a failed Result.
 */
package de.minotra.kochrezepte

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun withdrawIo(
    endpoint: String,
    token: String,
    recipeId: String,
    context: Context,
): Result<Int> = withContext(Dispatchers.IO) {
    runCatching {
        require(endpoint.isNotBlank()) { "Server-Adresse fehlt." }
        require(token.isNotBlank()) { "Publisher-Token fehlt." }

        val data = PublishedRecipeManager.postForm(
            PublishedRecipeManager.actionUrl(endpoint, "withdraw"),
            token,
            mapOf("id" to recipeId),
        )
        // An absent revision falls back to 1 and lower values are raised to 1, so 0 or -2 both
        // become 1.
        val revision = data.optInt("revision", 1).coerceAtLeast(1)
        // Local state is cleared only after the request returned without throwing.
        PublishedRecipeSyncStore(context).detachFromPublication(recipeId)
        revision
    }
}
