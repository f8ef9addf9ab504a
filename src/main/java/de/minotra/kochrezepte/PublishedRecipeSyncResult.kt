/*
 * Summary of one sync: resulting recipes, counts per outcome, and matching title lists that
 * default to empty.
 */
package de.minotra.kochrezepte

data class PublishedRecipeSyncResult(
    val recipes: List<Recipe>,
    val added: Int,
    val updated: Int,
    val withdrawn: Int,
    val conflicts: Int,
    val addedTitles: List<String> = emptyList(),
    val updatedTitles: List<String> = emptyList(),
    val withdrawnTitles: List<String> = emptyList(),
    val conflictTitles: List<String> = emptyList(),
)
