/*
 * Fixed, ordered list of recipe category names as plain strings.
 */
package de.minotra.kochrezepte

object RecipeCategories {
    val all = listOf("Asiatisch", "Aufläufe", "Nudelgerichte", "Kartoffelgerichte", "Reisgerichte", "Airfryer", "Eintöpfe", "Süßspeisen", "Drinks")
}
