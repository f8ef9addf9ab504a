/*
 * Publishes and syncs recipes with a remote endpoint over HTTP and computes content hashes for
 * them. Each public suspend function moves onto Dispatchers.IO and turns both thrown exceptions
 * and the failed Result of its matching Io helper into one Result. The queue functions only record
 * pending owner work in OwnerRecipeSyncStore and do no networking. The internal helpers build GET,
 * form POST and multipart POST requests, and every one of them ends in useJsonResponse, which
 * turns HTTP errors and replies with "ok": false into exceptions.
 */
package de.minotra.kochrezepte

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object PublishedRecipeManager {
    /**
     * Timeouts are in milliseconds and are shared by every request here except the multipart
     * upload, which sets its own longer read timeout.
     */
    private const val READ_TIMEOUT_MS = 20_000
    private const val CONNECT_TIMEOUT_MS = 12_000

    /**
     * Calling getOrThrow inside runCatching flattens the helper's Result, so a failure it reports
     * and an exception it throws both reach the caller the same way.
     */
    suspend fun fetchRemoteRecipeStates(endpoint: String): Result<List<PublishedRecipeRemoteState>> =
        withContext(Dispatchers.IO) { runCatching { fetchRemoteRecipeStatesIo(endpoint).getOrThrow() } }

    suspend fun testConnection(endpoint: String, token: String): Result<Int> = withContext(Dispatchers.IO) {
        runCatching { testConnectionIo(endpoint, token).getOrThrow() }
    }

    suspend fun sync(
        context: Context,
        localRecipes: List<Recipe>,
        endpoint: String
    ): Result<PublishedRecipeSyncResult> = withContext(Dispatchers.IO) {
        runCatching { syncIo(endpoint, context, localRecipes).getOrThrow() }
    }

    /** Nur in Pending vormerken; kein HTTP. */
    fun queueOwnerUpload(context: Context, recipeId: String) {
        OwnerRecipeSyncStore(context).queueUpload(recipeId)
    }

    /**
     * Like queueOwnerUpload, this only records the id through the store and sends nothing here.
     */
    fun queueOwnerDelete(context: Context, recipeId: String) {
        OwnerRecipeSyncStore(context).queueDelete(recipeId)
    }

    /** Einmalig alle privaten Rezepte als Owner-Pending vormerken. */
    fun queueExistingPrivateRecipesOnce(context: Context, recipes: List<Recipe>) {
        OwnerRecipeSyncStore(context).queueExistingPrivateRecipesOnce(recipes)
    }

    /**
     * Laedt Pending-Uploads/Loeschungen auf den Server.
     */
    suspend fun pushOwnerPending(
        context: Context,
        localRecipes: List<Recipe>,
        endpoint: String,
        token: String
    ): Result<Int> = withContext(Dispatchers.IO) {
        runCatching { pushOwnerPendingIo(endpoint, token, context, localRecipes).getOrThrow() }
    }

    suspend fun syncOwnerFromTool(
        context: Context,
        localRecipes: List<Recipe>,
        endpoint: String,
        token: String
    ): Result<OwnerRecipeSyncResult> = withContext(Dispatchers.IO) {
        runCatching { syncOwnerFromToolIo(endpoint, token, localRecipes, context).getOrThrow() }
    }

    suspend fun publish(
        context: Context,
        recipe: Recipe,
        endpoint: String,
        token: String
    ): Result<PublishedRecipePublishResult> = withContext(Dispatchers.IO) {
        runCatching { publishIo(endpoint, token, context, recipe).getOrThrow() }
    }

    suspend fun withdraw(
        context: Context,
        recipeId: String,
        endpoint: String,
        token: String
    ): Result<Int> = withContext(Dispatchers.IO) {
        runCatching { withdrawIo(endpoint, token, recipeId, context).getOrThrow() }
    }

    /**
     * Builds a JSON object from id, the trimmed title and category, and the trimmed ingredient and
     * step lists, then hashes its UTF-8 text with SHA-256. Leading or trailing whitespace
     * therefore does not change the hash. Any field not listed here, such as the image, does not
     * affect it either.
     */
    fun contentHash(recipe: Recipe): String {
        val payload = JSONObject().apply {
            put("id", recipe.id)
            put("title", recipe.title.trim())
            put("category", recipe.category.trim())
            put("ingredients", JSONArray(recipe.ingredients.map { it.trim() }))
            put("steps", JSONArray(recipe.steps.map { it.trim() }))
            // Missing cookingSteps is written as JSON null rather than an empty array, so null and
            // an empty list produce different hashes.
            put("cookingSteps", recipe.cookingSteps?.let { cs -> JSONArray(cs.map { it.trim() }) } ?: JSONObject.NULL)
        }
        val bytes = MessageDigest.getInstance("SHA-256").digest(payload.toString().toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns a signed byte into 0..255, and %02x pads it to two digits. For
        // example -1 becomes "ff" and 10 becomes "0a", which gives 64 lowercase hex characters in
        // total.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * getString throws a JSONException when id, title or category is missing. Missing ingredients
     * or steps arrays become empty lists instead.
     */
    internal fun parseRemoteRecipe(obj: JSONObject): Recipe {
        // Korrigiert bekannte Tippfehler in Kategorienamen vom Server
        val category = obj.getString("category")
            .replace("Airfreyer", "Airfryer")
            .replace("Aufläufte", "Aufläufe")
        // An absent key and an explicit JSON null both give null cookingSteps. A value that is
        // present but not an array gives an empty list, because optJSONArray returns null.
        val cookingSteps = if (obj.has("cookingSteps") && !obj.isNull("cookingSteps")) {
            obj.optJSONArray("cookingSteps").toStringList()
        } else {
            null
        }
        return Recipe(
            obj.getString("id"),
            obj.getString("title"),
            category,
            obj.optJSONArray("ingredients").toStringList(),
            obj.optJSONArray("steps").toStringList(),
            cookingSteps,
            false,
            null
        )
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList { for (i in 0 until length()) add(optString(i)) }
    }

    /**
     * A stored image file takes priority over the bundled resource image. The result is null only
     * when neither one exists.
     */
    internal fun recipeImageBytes(context: Context, recipe: Recipe): ByteArray? {
        val file = RecipeImageStorage.fileFor(context, recipe.imagePath)
        if (file != null && file.exists()) {
            return file.readBytes()
        }
        val resId = bundledRecipeImageRes(recipe) ?: return null
        return context.resources.openRawResource(resId).use { it.readBytes() }
    }

    internal fun downloadRecipeImage(
        context: Context,
        recipeId: String,
        revision: Int,
        imageUrl: String?
    ): String? {
        // A null or blank URL returns null before any connection is opened.
        if (imageUrl.isNullOrBlank()) return null
        // Any failure, such as a malformed URL, a non-2xx status, an empty body or an I/O error,
        // is collapsed to null by getOrNull.
        return runCatching {
            val conn = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            try {
                if (conn.responseCode !in 200..299) error("Bild konnte nicht geladen werden (${conn.responseCode}).")
                val bytes = conn.inputStream.use { it.readBytes() }.takeIf { it.isNotEmpty() } ?: error("Leere Bilddatei.")
                // Any character outside letters, digits, underscore and hyphen becomes an
                // underscore. For example, "a b/c" becomes "a_b_c".
                val safeId = recipeId.replace(Regex("[^A-Za-z0-9_-]"), "_")
                val dir = File(context.filesDir, "recipe_images").apply { mkdirs() }
                // Putting the revision in the name gives each revision its own file, so id "x" at
                // revision 3 becomes published_x_r3.img. Downloading the same revision again
                // overwrites that file. The returned path is relative to filesDir.
                val file = File(dir, "published_${safeId}_r$revision.img")
                file.writeBytes(bytes)
                "recipe_images/${file.name}"
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * A missing set counts as not deleted.
     */
    internal fun isBundledRecipeDeleted(context: Context, id: String): Boolean {
        return context.getSharedPreferences("recipe_store", Context.MODE_PRIVATE)
            .getStringSet("deleted_bundled_recipe_ids_v1", emptySet())
            ?.contains(id) == true
    }

    /**
     * Appends the URL-encoded action with the right separator. For example, "api.php" becomes
     * "api.php?action=sync", and "api.php?v=1" becomes "api.php?v=1&action=sync".
     */
    internal fun actionUrl(endpoint: String, action: String): String {
        val base = endpoint.trim()
        val separator = if ('?' in base) '&' else '?'
        return base + separator + "action=" + URLEncoder.encode(action, "UTF-8")
    }

    internal fun getJson(url: String): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            instanceFollowRedirects = true
        }
        return conn.useJsonResponse()
    }

    internal fun postForm(url: String, token: String, fields: Map<String, String>): JSONObject {
        // Keys and values are URL-encoded separately, so "&" and "=" inside a value cannot split
        // fields. URLEncoder encodes spaces as "+".
        val body = fields.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }.toByteArray(Charsets.UTF_8)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            // The token is sent both as a Bearer Authorization header and in X-DDK-Token.
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-DDK-Token", token)
            // The body is fully built beforehand, so its exact length is known and the request is
            // sent with a fixed length instead of chunked.
            setFixedLengthStreamingMode(body.size)
        }
        conn.outputStream.use { it.write(body) }
        return conn.useJsonResponse()
    }

    internal fun postMultipart(
        url: String,
        token: String,
        recipeJson: String,
        imageBytes: ByteArray?
    ): JSONObject {
        // A random UUID in the boundary keeps the delimiter from appearing inside the JSON or
        // image bytes.
        val boundary = "DDKochen_${UUID.randomUUID()}"
        val bodyBuffer = ByteArrayOutputStream()
        // The whole body, including the image, is assembled in memory first so that its length is
        // known for setFixedLengthStreamingMode.
        DataOutputStream(bodyBuffer).use { out ->
            fun writeUtf8(value: String) = out.write(value.toByteArray(Charsets.UTF_8))
            writeUtf8("--$boundary\r\n")
            writeUtf8("Content-Disposition: form-data; name=\"recipe\"\r\n")
            writeUtf8("Content-Type: application/json; charset=UTF-8\r\n\r\n")
            writeUtf8(recipeJson)
            writeUtf8("\r\n")
            // The image part is written only for non-empty bytes. Otherwise the body holds just
            // the recipe part.
            if (imageBytes != null && imageBytes.isNotEmpty()) {
                writeUtf8("--$boundary\r\n")
                writeUtf8("Content-Disposition: form-data; name=\"image\"; filename=\"recipe-image\"\r\n")
                writeUtf8("Content-Type: application/octet-stream\r\n\r\n")
                out.write(imageBytes)
                writeUtf8("\r\n")
            }
            // The trailing "--" marks the closing boundary that ends the multipart body.
            writeUtf8("--$boundary--\r\n")
            out.flush()
        }
        val body = bodyBuffer.toByteArray()
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            // This read timeout is longer than READ_TIMEOUT_MS.
            readTimeout = 30_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-DDK-Token", token)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setFixedLengthStreamingMode(body.size)
        }
        conn.outputStream.use { it.write(body) }
        return conn.useJsonResponse()
    }

    /**
     * Reads the body from inputStream on 2xx and from errorStream otherwise. A null stream gives
     * empty text. Text that is not JSON is wrapped as {"error": text}, or "HTTP <code>" when the
     * text is blank. For example, a 500 with an empty body throws "HTTP 500". A 2xx with a
     * non-JSON body returns that wrapper object, because a missing "ok" counts as true. The
     * connection is disconnected in every case.
     */
    private fun HttpURLConnection.useJsonResponse(): JSONObject {
        return try {
            val code = responseCode
            val stream = if (code in 200..299) inputStream else errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrElse {
                JSONObject().put("error", text.ifBlank { "HTTP $code" })
            }
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                // When the error text is blank, the message falls back to "Serverfehler (code)".
                error(json.optString("error").ifBlank { "Serverfehler ($code)." })
            }
            json
        } finally {
            disconnect()
        }
    }
}
