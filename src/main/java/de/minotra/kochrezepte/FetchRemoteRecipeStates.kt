/*
 * Fetches the server's recipe list off the main thread and maps each entry to a remote state,
 * returning any thrown error as a failed Result.
 */
package de.minotra.kochrezepte

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun PublishedRecipeManager.fetchRemoteRecipeStatesIo(endpoint: String): Result<List<PublishedRecipeRemoteState>> =
    withContext(Dispatchers.IO) {
        runCatching {
            if (endpoint.isBlank()) throw IllegalArgumentException("Server-Adresse fehlt.")
            val json = getJson(actionUrl(endpoint, "list"))
            // A missing recipes array gives an empty list, not a failure.
            val recipes = json.optJSONArray("recipes") ?: JSONArray()
            (0 until recipes.length()).mapNotNull { index ->
                val item = recipes.getJSONObject(index)
                val id = item.optString("id").trim()
                // Entries whose trimmed id is blank are skipped; a revision such as 0 or -3
                // becomes 1, and a missing active flag counts as true.
                if (id.isBlank()) {
                    null
                } else {
                    PublishedRecipeRemoteState(
                        id = id,
                        title = item.optString("title").trim().ifBlank { "Unbenanntes Rezept" },
                        revision = item.optInt("revision", 1).coerceAtLeast(1),
                        active = item.optBoolean("active", true)
                    )
                }
            }
        }
    }
