/*
 * Groups a recipe list with an optional theme mode and brand font.
 */
package de.minotra.kochrezepte

data class RestoredBackup(
    val recipes: List<Recipe>,
    val themeMode: String?,
    val brandFont: String?
)
