/*
 * Immutable recipe record; handleNotificationTarget finds a recipe by comparing its id.
 */
package de.minotra.kochrezepte

data class Recipe(
    val id: String,
    val title: String,
    val category: String,
    val ingredients: List<String>,
    val steps: List<String>,
    val cookingSteps: List<String>? = null,
    val favorite: Boolean = false,
    val imagePath: String? = null,
    val rating: Double? = null,
    val tags: List<String> = emptyList()
)
