/*
 * Builds a RecipeStore on the given context and hands its loaded recipes to replaceAll.
 */
package de.minotra.kochrezepte

import android.content.Context

fun loadRecipesOnStart(model: RecipeViewModel, appContext: Context) {
    model.replaceAll(RecipeStore(appContext).load())
}
