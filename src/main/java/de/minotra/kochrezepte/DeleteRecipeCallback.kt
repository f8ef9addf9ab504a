/*
 * Forwards a recipe id, with view model, settings, context and sync scope, to deleteRecipe, moving
 * the id from first to last argument.
 */
package de.minotra.kochrezepte

import android.content.Context

import kotlinx.coroutines.CoroutineScope

private fun handleDeleteRecipe(
    recipeId: String,
    vm: RecipeViewModel,
    settingsStore: AppSettingsStore,
    appContext: Context,
    ownerSyncScope: CoroutineScope
) {
    deleteRecipe(vm, settingsStore, appContext, ownerSyncScope, recipeId)
}
