/*
 * Outcome of a publish: new revision, image URL and optional push details.
 */
package de.minotra.kochrezepte

data class PublishedRecipePublishResult(
    val revision: Int,
    val imageUrl: String?,
    val pushSent: Boolean = false,
    val pushInfo: String? = null,
)
