/*
 * Passes the recipe id, moved from first to last argument, on to deleteRecipe.
 */
package de.minotra.kochrezepte

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/**
 * File-private, so another function with this name elsewhere in the package does not clash.
 */
private fun handleDeleteRecipe(
    recipeId: String,
    vm: RecipeViewModel,
    settingsStore: AppSettingsStore,
    appContext: Context,
    ownerSyncScope: CoroutineScope
) {
    deleteRecipe(vm, settingsStore, appContext, ownerSyncScope, recipeId)
}
