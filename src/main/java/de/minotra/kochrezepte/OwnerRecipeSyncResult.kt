/*
 * Holds synced recipes with counts of added and updated ones.
 */
package de.minotra.kochrezepte

data class OwnerRecipeSyncResult(
    val recipes: List<Recipe>,
    val added: Int,
    val updated: Int,
)
