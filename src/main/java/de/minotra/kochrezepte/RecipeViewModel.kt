/*
 * Keeps the recipe list as Compose state, loaded from the store when the model is built. Each edit
 * assigns a new list so observers recompose, then writes the whole list back through persist.
 * reloadFromStore only reads. The factory builds the model around one given store.
 */
package de.minotra.kochrezepte

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class RecipeViewModel(private val store: RecipeStore) : ViewModel() {
    var recipes by mutableStateOf(store.load())
        private set

    fun recipe(id: String): Recipe? = recipes.firstOrNull { it.id == id }

    /**
     * An unknown id leaves every recipe unchanged, but the list is still saved.
     */
    fun toggleFavorite(id: String) {
        recipes = recipes.map { recipe ->
            if (recipe.id == id) recipe.copy(favorite = !recipe.favorite) else recipe
        }
        persist()
    }

    fun saveRecipe(recipe: Recipe) {
        // Matched by id: a known id is replaced in place and keeps its position, while a new id is
        // appended at the end.
        recipes = if (recipes.any { it.id == recipe.id }) {
            recipes.map { if (it.id == recipe.id) recipe else it }
        } else {
            recipes + recipe
        }
        persist()
    }

    fun deleteRecipe(id: String) {
        store.markBundledRecipeDeleted(id)
        recipes = recipes.filterNot { it.id == id }
        persist()
    }

    /**
     * Reads the list that another part of the app (such as the push sync) saved.
     */
    fun reloadFromStore() {
        recipes = store.load()
    }

    fun replaceAll(restoredRecipes: List<Recipe>) {
        recipes = restoredRecipes
        persist()
    }

    private fun persist() {
        store.save(recipes)
    }
}

class RecipeViewModelFactory(private val store: RecipeStore) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = RecipeViewModel(store) as T
}
