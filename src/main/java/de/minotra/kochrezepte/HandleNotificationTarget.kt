package de.minotra.kochrezepte

import android.content.Context

import androidx.compose.runtime.MutableState

// Opens the recipe named by a notification if it still exists, otherwise falls back to home.
suspend fun handleNotificationTarget(
    target: NotificationNavigationTarget,
    vm: RecipeViewModel,
    appContext: Context,
    backStack: MutableList<AppScreen>,
    showSplash: MutableState<Boolean>,
    screen: MutableState<AppScreen>
) {
    // The splash is hidden in every branch, even when neither target applies.
    showSplash.value = false
    // A recipe id takes precedence over openUpdates when both are set.
    if (!target.recipeId.isNullOrBlank()) {
        // Reads storage, not the view model, so recently saved recipes count.
        val latestRecipes = RecipeStore(appContext).load()
        if (latestRecipes.any { it.id == target.recipeId }) {
            vm.replaceAll(latestRecipes)
            backStack.clear()
            screen.value = AppScreen.Detail(target.recipeId)
        } else {
            resetToHome(backStack, screen)
        }
    } else if (target.openUpdates) {
        backStack.clear()
        screen.value = AppScreen.VersionInfo
    }
}

// Empties the back stack, so back from home leaves no screen behind.
fun resetToHome(backStack: MutableList<AppScreen>, screen: MutableState<AppScreen>) {
    backStack.clear()
    screen.value = AppScreen.Home
}
