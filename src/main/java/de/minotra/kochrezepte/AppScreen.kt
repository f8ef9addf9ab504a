/*
 * Each navigable screen is modelled as a sealed set of objects and data classes, so a `when` over
 * AppScreen can be exhaustive and screens compare by their carried values.
 */
package de.minotra.kochrezepte

sealed interface AppScreen {
    data object Home : AppScreen
    data class Category(val name: String) : AppScreen
    data class Detail(val recipeId: String) : AppScreen
    /**
     * recipeId may be null; draft and fromSettings default to null and false when omitted.
     */
    data class Edit(val recipeId: String?, val draft: Recipe? = null, val fromSettings: Boolean = false) : AppScreen
    data class Cooking(val recipeId: String) : AppScreen
    data object Settings : AppScreen
    data object Support : AppScreen
    data object VersionInfo : AppScreen
    data object InfoContact : AppScreen
}
