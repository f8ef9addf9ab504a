/*
 * Says where a notification tap leads: a recipe id or the updates view.
 */
package de.minotra.kochrezepte

data class NotificationNavigationTarget(
    val recipeId: String? = null,
    val openUpdates: Boolean = false
)
