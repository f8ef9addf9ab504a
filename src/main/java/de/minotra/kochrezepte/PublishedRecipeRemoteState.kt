/*
 * Server-side state of one published recipe, including revision and active flag.
 */
package de.minotra.kochrezepte

data class PublishedRecipeRemoteState(
    val id: String,
    val title: String,
    val revision: Int,
    val active: Boolean,
)
