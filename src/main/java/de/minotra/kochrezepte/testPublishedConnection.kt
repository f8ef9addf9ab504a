/*
 * Posts an admin-test request with the publisher token and returns the server's "recipes" count,
 * or 0 if it is missing. A blank endpoint or token, or any request error, yields a failed Result.
 */
package de.minotra.kochrezepte

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PublishedRecipeManager.testConnectionIo(
    endpoint: String,
    token: String
): Result<Int> = withContext(Dispatchers.IO) {
    runCatching {
        require(endpoint.isNotBlank()) { "Server-Adresse fehlt." }
        require(token.isNotBlank()) { "Publisher-Token fehlt." }
        postForm(
            actionUrl(endpoint, "admin-test"),
            token,
            emptyMap()
        ).optInt("recipes", 0)
    }
}
