/*
 * Builds the app's root Compose UI. It creates the settings store, the recipe store and the view
 * model. It holds the current screen in state, keeps a back stack of earlier screens by hand, and
 * draws the screen chosen by a `when` over AppScreen inside a MaterialTheme that follows the saved
 * theme mode. Effects keyed on Unit run a three-second splash timer, listen on the recipe-update
 * and notification buses, and run a startup sync: first the published recipes are merged, then the
 * owner's private recipes are pushed and pulled if a publisher is configured. Saves and deletes
 * change the view model first, then queue the change and send it to the web tool in
 * ownerSyncScope.
 */
package de.minotra.kochrezepte

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun RecipeAppRoot() {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // remember keeps one instance of each store across recompositions. Both stores get the
    // application context, not the activity context.
    val settingsStore = remember { AppSettingsStore(applicationContext) }
    val store = remember { RecipeStore(applicationContext) }
    // viewModel returns the instance already held by the current owner on later calls, so the
    // factory built on each recomposition only matters the first time.
    val vm: RecipeViewModel = viewModel(factory = RecipeViewModelFactory(store))
    // The scope is tied to this composable's time in the composition. Background pushes launched
    // from the save and delete helpers are cancelled when RecipeAppRoot leaves it.
    val ownerSyncScope = rememberCoroutineScope()

    // The state object is kept as well as delegated so that resetToHome and
    // handleNotificationTarget can change the screen from outside the local functions.
    val screenState = remember { mutableStateOf<AppScreen>(AppScreen.Home) }
    var screen by screenState
    // This is a plain list, not Compose state, so pushing or popping never triggers recomposition
    // by itself. Only the change to screen does.
    val backStack = remember { mutableListOf<AppScreen>() }
    // Theme and font are read from the settings store once. Later changes are written back in the
    // Settings callbacks.
    var themeMode by remember { mutableStateOf(settingsStore.loadThemeMode()) }
    var brandFont by remember { mutableStateOf(settingsStore.loadBrandFont()) }
    // rememberSaveable keeps the splash flag across activity recreation. Once it is false, the
    // splash is not shown again.
    val showSplashState = rememberSaveable { mutableStateOf(true) }
    var showSplash by showSplashState
    // This is set when returning to Home from a menu screen, so HomeScreen reopens its menu.
    // HomeScreen clears it through onMenuOpenConsumed.
    var reopenHomeMenu by rememberSaveable { mutableStateOf(false) }

    // Navigation ueber einen eigenen Back-Stack
    fun navigateTo(next: AppScreen) {
        // When next equals the current screen nothing is pushed, so repeated taps do not stack
        // duplicate entries.
        if (screen == next) return
        backStack.add(screen)
        screen = next
    }

    // This swaps the screen without pushing. After a save, Edit is replaced by Detail, so Back
    // from Detail returns to the screen that opened the editor.
    fun replaceScreen(next: AppScreen) {
        screen = next
    }

    fun goBack(reopenMenuOnHome: Boolean = false) {
        // An empty stack falls back to Home. Example: Home opens Settings, which pushes Home. Back
        // pops Home and, with reopenMenuOnHome, sets reopenHomeMenu.
        val previous = if (backStack.isNotEmpty()) backStack.removeAt(backStack.lastIndex) else AppScreen.Home
        if (reopenMenuOnHome && previous == AppScreen.Home) reopenHomeMenu = true
        screen = previous
    }

    fun resetToHome() = resetToHome(backStack, screenState)

    // The 3000 ms timer hides the splash. If the effect runs again after recreation, it only sets
    // false a second time.
    LaunchedEffect(Unit) {
        delay(3000)
        showSplash = false
    }

    LaunchedEffect(Unit) {
        // collectLatest cancels an unfinished reload and backup when a newer event arrives, so
        // only the newest event is sure to finish.
        RecipeUpdateBus.events.collectLatest {
            vm.reloadFromStore()
            autoBackupProtectionData(applicationContext)
        }
    }

    LaunchedEffect(Unit) {
        NotificationNavigationBus.events.collectLatest { target ->
            handleNotificationTarget(target, vm, applicationContext, backStack, showSplashState, screenState)
        }
    }

    // This sync runs once when RecipeAppRoot enters the composition. It is seeded with the recipe
    // list as it is at that moment.
    LaunchedEffect(Unit) {
        // Zuerst veroeffentlichte Rezepte abgleichen.
        val firstSnapshot = vm.recipes
        val syncedPublic = PublishedRecipeManager.sync(
            context = applicationContext,
            localRecipes = firstSnapshot,
            endpoint = settingsStore.loadPublisherEndpoint()
        )
        // A failed sync leaves the list as it is. A success only replaces the list if at least one
        // recipe was added, updated or withdrawn.
        syncedPublic.onSuccess { result ->
            if (result.added > 0 || result.updated > 0 || result.withdrawn > 0) {
                // The identity check asks whether vm.recipes is still the very list object that
                // was sent to the sync. If it is not, the merged result would be based on older
                // data, so the sync runs again with the current list.
                if (vm.recipes === firstSnapshot) {
                    vm.replaceAll(result.recipes)
                } else {
                    // Die lokale Liste hat sich waehrend des Syncs geaendert:
                    // mit dem aktuellen Stand erneut synchronisieren.
                    PublishedRecipeManager.sync(
                        context = applicationContext,
                        localRecipes = vm.recipes,
                        endpoint = settingsStore.loadPublisherEndpoint()
                    ).onSuccess { latest ->
                        if (latest.added > 0 || latest.updated > 0 || latest.withdrawn > 0) {
                            // The second result is applied without another identity check.
                            vm.replaceAll(latest.recipes)
                        }
                    }
                }
            }
        }

        // Danach eigene private Rezepte mit dem Webtool abgleichen, sofern es konfiguriert ist.
        if (!settingsStore.isPublisherConfigured()) return@LaunchedEffect

        // The steps run in order: queue the existing private recipes once, push pending uploads
        // and deletes, then pull from the tool. The pull therefore starts only after the push has
        // returned.
        PublishedRecipeManager.queueExistingPrivateRecipesOnce(applicationContext, vm.recipes)
        PublishedRecipeManager.pushOwnerPending(
            context = applicationContext,
            localRecipes = vm.recipes,
            endpoint = settingsStore.loadPublisherEndpoint(),
            token = settingsStore.loadPublisherToken()
        )
        PublishedRecipeManager.syncOwnerFromTool(
            context = applicationContext,
            localRecipes = vm.recipes,
            endpoint = settingsStore.loadPublisherEndpoint(),
            token = settingsStore.loadPublisherToken()
        ).onSuccess { ownerSync ->
            if (ownerSync.added > 0 || ownerSync.updated > 0) {
                // Only added or updated counts lead to a replace. A pull that changed neither
                // leaves the list untouched.
                vm.replaceAll(ownerSync.recipes)
            }
        }
    }

    val lightColors = lightColorScheme(
        primary = LightAccent,
        onPrimary = Color.White,
        secondary = Color(0xFFAAB8A8),
        onSecondary = Color(0xFF243128),
        background = LightBackground,
        onBackground = LightText,
        surface = LightSurface,
        onSurface = LightText,
        surfaceVariant = LightSurfaceAlt,
        onSurfaceVariant = LightTextSecondary,
        outline = LightBorder
    )

    val darkColors = darkColorScheme(
        primary = DarkAccent,
        onPrimary = Color.White,
        secondary = Color(0xFF90A4AE),
        onSecondary = Color(0xFF182024),
        background = DarkBackground,
        onBackground = DarkText,
        surface = DarkSurface,
        onSurface = DarkText,
        surfaceVariant = DarkSurfaceAlt,
        onSurfaceVariant = DarkTextSecondary,
        outline = DarkBorder
    )

    // Any mode other than THEME_LIGHT gets the dark scheme.
    val colors = if (themeMode == AppSettingsStore.THEME_LIGHT) lightColors else darkColors

    MaterialTheme(colorScheme = colors) {
        // The light flag makes the system bar icons dark on the light background.
        SystemBars(colors.background, themeMode == AppSettingsStore.THEME_LIGHT)

        Box(modifier = Modifier.fillMaxSize().background(appScreenBackgroundBrush()), contentAlignment = Alignment.TopStart) {
            // While the splash shows, no screen is drawn, but navigation state can still change
            // underneath.
            if (showSplash) {
                AppSplashScreen(brandFont = brandFont)
            } else when (val currentScreen = screen) {
                AppScreen.Home -> HomeScreen(
                    recipes = vm.recipes,
                    brandFont = brandFont,
                    onRecipe = { navigateTo(AppScreen.Detail(it.id)) },
                    onCategory = { navigateTo(AppScreen.Category(it)) },
                    onAdd = { navigateTo(AppScreen.Edit(null)) },
                    onEdit = { navigateTo(AppScreen.Edit(it.id)) },
                    onDelete = { deleteRecipe(vm, settingsStore, applicationContext, ownerSyncScope, it) },
                    onSettings = { navigateTo(AppScreen.Settings) },
                    onSupport = { navigateTo(AppScreen.Support) },
                    onInfoContact = { navigateTo(AppScreen.InfoContact) },
                    onVersionInfo = { navigateTo(AppScreen.VersionInfo) },
                    openMenuOnStart = reopenHomeMenu,
                    onMenuOpenConsumed = { reopenHomeMenu = false }
                )

                is AppScreen.Category -> {
                    // Filtering uses an exact match on the category string and repeats on every
                    // recomposition.
                    val recipes = vm.recipes.filter { it.category == currentScreen.name }
                    CategoryScreen(
                        category = currentScreen.name,
                        recipes = recipes,
                        onBack = { goBack() },
                        onRecipe = { navigateTo(AppScreen.Detail(it.id)) },
                        onEdit = { navigateTo(AppScreen.Edit(it.id)) },
                        onDelete = { deleteRecipe(vm, settingsStore, applicationContext, ownerSyncScope, it) }
                    )
                }

                is AppScreen.Detail -> {
                    val recipe = vm.recipe(currentScreen.recipeId)
                    // If the id no longer resolves, for example after a delete, resetToHome is
                    // called instead of drawing a detail screen.
                    if (recipe == null) {
                        resetToHome()
                    } else {
                        RecipeDetailScreen(
                            recipe = recipe,
                            onBack = { goBack() },
                            onFavorite = { vm.toggleFavorite(recipe.id) },
                            onCooking = { navigateTo(AppScreen.Cooking(recipe.id)) },
                            onImageChanged = { imagePath ->
                                recipe.imagePath?.let { oldPath ->
                                    if (oldPath != imagePath) {
                                        // The old image file is deleted only when the path
                                        // actually changes, so choosing the same path keeps the
                                        // file. The recipe is then saved with the new path.
                                        RecipeImageStorage.delete(applicationContext, oldPath)
                                    }
                                }
                                saveRecipeWithPrivateSync(vm, settingsStore, applicationContext, ownerSyncScope, recipe.copy(imagePath = imagePath))
                            }
                        )
                    }
                }

                is AppScreen.Edit -> {
                    // A null recipeId, or an id that no longer resolves, opens the editor with no
                    // existing recipe. currentScreen.draft may prefill it.
                    val recipe = currentScreen.recipeId?.let { vm.recipe(it) }
                    RecipeEditorScreen(
                        existing = recipe,
                        initialDraft = currentScreen.draft,
                        onBack = { goBack() },
                        onSave = { saved ->
                            saveRecipeWithPrivateSync(vm, settingsStore, applicationContext, ownerSyncScope, saved)
                            replaceScreen(AppScreen.Detail(saved.id))
                        }
                    )
                }

                is AppScreen.Cooking -> {
                    val recipe = vm.recipe(currentScreen.recipeId)
                    if (recipe == null) {
                        resetToHome()
                    } else {
                        CookingModeScreen(
                            recipe = recipe,
                            onBack = { goBack() }
                        )
                    }
                }

                // Settings, Support, InfoContact and VersionInfo return with reopenMenuOnHome,
                // because Home was left through its menu.
                AppScreen.Settings -> SettingsScreen(
                    recipes = vm.recipes,
                    themeMode = themeMode,
                    brandFont = brandFont,
                    onBack = { goBack(reopenMenuOnHome = true) },
                    onThemeModeChange = {
                        themeMode = it
                        settingsStore.saveThemeMode(it)
                    },
                    onBrandFontChange = {
                        brandFont = it
                        settingsStore.saveBrandFont(it)
                    },
                    onRestore = { imported ->
                        vm.replaceAll(imported.recipes)
                        imported.themeMode?.let {
                            // A restore applies theme and font only when the imported data carries
                            // them. A null value keeps the current setting.
                            themeMode = it
                            settingsStore.saveThemeMode(it)
                        }
                        imported.brandFont?.let {
                            brandFont = it
                            settingsStore.saveBrandFont(it)
                        }
                    },
                    onAdminRecipeDraft = { draft ->
                        navigateTo(AppScreen.Edit(null, draft, true))
                    }
                )

                AppScreen.Support -> SupportScreen(
                    onBack = { goBack(reopenMenuOnHome = true) }
                )

                AppScreen.InfoContact -> InfoContactScreen(
                    onBack = { goBack(reopenMenuOnHome = true) }
                )

                AppScreen.VersionInfo -> VersionInfoScreen(
                    recipes = vm.recipes,
                    onRecipesSynced = vm::replaceAll,
                    onBack = { goBack(reopenMenuOnHome = true) }
                )
            }
        }
    }
}

/**
 * Saves locally, then, only if a publisher is configured, queues the recipe id for upload and
 * pushes in the background. The push reads vm.recipes when it runs, so it sees the saved recipe.
 */
private fun saveRecipeWithPrivateSync(
    vm: RecipeViewModel,
    settingsStore: AppSettingsStore,
    applicationContext: Context,
    ownerSyncScope: CoroutineScope,
    recipe: Recipe
) {
    vm.saveRecipe(recipe)
    // Without a publisher the save stays local and nothing is queued.
    if (!settingsStore.isPublisherConfigured()) return
    PublishedRecipeManager.queueOwnerUpload(applicationContext, recipe.id)
    ownerSyncScope.launch {
        PublishedRecipeManager.pushOwnerPending(
            context = applicationContext,
            localRecipes = vm.recipes,
            endpoint = settingsStore.loadPublisherEndpoint(),
            token = settingsStore.loadPublisherToken()
        )
    }
}

/**
 * Deletes a recipe together with its image file. If a publisher is configured, it also queues and
 * pushes the delete to the owner's tool.
 */
fun deleteRecipe(
    vm: RecipeViewModel,
    settingsStore: AppSettingsStore,
    applicationContext: Context,
    ownerSyncScope: CoroutineScope,
    id: String
) {
    // The image path is read before the recipe is deleted from the view model. An unknown id skips
    // this step but is still passed to vm.deleteRecipe.
    vm.recipe(id)?.let { recipe ->
        recipe.imagePath?.let { RecipeImageStorage.delete(applicationContext, it) }
    }
    vm.deleteRecipe(id)
    // Loeschung auch fuer die Kopie im privaten Webtool vormerken und senden.
    if (!settingsStore.isPublisherConfigured()) return
    // The delete is queued before the push starts, so the push sees it among the pending entries.
    PublishedRecipeManager.queueOwnerDelete(applicationContext, id)
    ownerSyncScope.launch {
        PublishedRecipeManager.pushOwnerPending(
            context = applicationContext,
            localRecipes = vm.recipes,
            endpoint = settingsStore.loadPublisherEndpoint(),
            token = settingsStore.loadPublisherToken()
        )
    }
}

@Composable
fun SystemBars(backgroundColor: Color, lightIconsBackground: Boolean) {
    // When the context is not an Activity there is no window to style, so the function returns
    // without doing anything.
    val activity = LocalContext.current as? Activity ?: return
    // SideEffect runs after every successful recomposition, so a theme change recolors the bars.
    SideEffect {
        val window = activity.window
        window.statusBarColor = Color.Transparent.toArgb()
        window.navigationBarColor = backgroundColor.toArgb()
        // navigationBarDividerColor is only available from API 28 and
        // isNavigationBarContrastEnforced only from API 29. These checks skip them on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarDividerColor = backgroundColor.toArgb()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Light appearance gives dark icons, matching the light scheme's background.
        insetsController.isAppearanceLightStatusBars = lightIconsBackground
        insetsController.isAppearanceLightNavigationBars = lightIconsBackground
    }
}
