/*
 * Builds the recipe home screen: a modal navigation drawer around a transparent scaffold whose
 * lazy column shows a search hero, live search results, the category grid and a favourites row.
 * HomeScreen owns the query text and the drawer state, derives the search results and favourites
 * from the recipe list, and passes them down to homeScreenBody with a getter and setter for the
 * query. The drawer opens from the hero's menu button through a coroutine scope, or once on entry
 * when openMenuOnStart is true. Recipe taps, edits, deletes and category choices are only
 * forwarded to the caller's callbacks.
 */
package de.minotra.kochrezepte

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable fun HomeScreen(
    recipes: List<Recipe>,
    brandFont: String,
    onRecipe: (Recipe) -> Unit,
    onCategory: (String) -> Unit,
    onAdd: () -> Unit,
    onEdit: (Recipe) -> Unit,
    onDelete: (String) -> Unit,
    onSettings: () -> Unit,
    onSupport: () -> Unit,
    onInfoContact: () -> Unit,
    onVersionInfo: () -> Unit,
    openMenuOnStart: Boolean = false,
    onMenuOpenConsumed: () -> Unit = {}
) {
    var query by remember { mutableStateOf("") }
    // Recomputed only when query or recipes change. A recipe matches, ignoring case, if its title
    // or any ingredient contains the query; for example "ei" matches the title "Eierkuchen" or the
    // ingredient "2 Eier". A blank query gives an empty list, and the results section is hidden.
    val results = remember(query, recipes) { if (query.isBlank()) emptyList() else recipes.filter { it.title.contains(query, true) || it.ingredients.any { ing -> ing.contains(query, true) } } }
    // Rebuilt on every recomposition, keeping the order of recipes.
    val fav = recipes.filter { it.favorite }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Keyed on the flag, so the effect restarts whenever the caller changes it. When it changes
    // back to false, the effect runs again but does nothing.
    LaunchedEffect(openMenuOnStart) {
        if (openMenuOnStart) {
            // open() suspends until the drawer has opened, so the consumed callback runs only
            // after that. If the effect is cancelled first, it is not called.
            drawerState.open()
            onMenuOpenConsumed()
        }
    }
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier
                    .width(298.dp)
                    .fillMaxHeight(),
                drawerContainerColor = Color.Transparent,
                drawerContentColor = AppText,
            ) {
                // Gets the same coroutine scope and drawer state that the body uses for the menu
                // button.
                HomeScreenDrawerSheet(brandFont, scope, drawerState, onSettings, onVersionInfo, onInfoContact, onSupport)
            }
        },
        drawerState = drawerState
    ) {
        // The screen background is drawn on the full-size Box behind the transparent Scaffold.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(appScreenBackgroundBrush()),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the bottom of the scaffold padding is used, inside homeScreenBody.
            Scaffold(
                floatingActionButton = { homeScreenFab(onAdd) },
                containerColor = Color.Transparent
            ) { p ->
                homeScreenBody(p, brandFont, scope, drawerState, results, onRecipe, onEdit, onDelete, onCategory, fav, queryState = { query }, setQuery = { query = it })
            }
        }
    }
}

/**
 * The add button only calls onAdd; it creates nothing itself.
 */
@Composable
private fun homeScreenFab(onAdd: () -> Unit) {
    FloatingActionButton(onClick = onAdd, containerColor = AppAccent, contentColor = Color.White) {
        Icon(Icons.Filled.Add, contentDescription = "Neues Rezept")
    }
}

// The hero with the search field, then the search results (only while a query is entered), the
// categories and the favourites.
@Composable
private fun homeScreenBody(
    padding: PaddingValues,
    brandFont: String,
    scope: CoroutineScope,
    drawerState: DrawerState,
    results: List<Recipe>,
    onRecipe: (Recipe) -> Unit,
    onEdit: (Recipe) -> Unit,
    onDelete: (String) -> Unit,
    onCategory: (String) -> Unit,
    favourites: List<Recipe>,
    queryState: () -> String,
    setQuery: (String) -> Unit
) {
    // Read through the lambda, so this composable picks up each new value of HomeScreen's query
    // state.
    val query = queryState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = padding.calculateBottomPadding() + 88.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // drawerState.open() suspends, so the menu click launches it in the remembered scope
        // rather than calling it directly.
        item { HomeHero(query = query, onQueryChange = setQuery, brandFont = brandFont, onMenu = { scope.launch { drawerState.open() } }) }
        if (query.isNotBlank()) {
            // The subtitle is the hit count and reads "0" when nothing matches.
            item { SectionTitle("Suchergebnisse", subtitle = "${results.size}") }
            if (results.isEmpty()) {
                item { Text("Keine passenden Rezepte gefunden.", Modifier.padding(horizontal = 18.dp), color = AppTextSecondary) }
            }
            // Items are keyed by id, so ids must be unique within the results.
            items(results, key = { it.id }) { recipe ->
                RecipeListCard(
                    recipe = recipe,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    onClick = { onRecipe(recipe) },
                    onEdit = { onEdit(recipe) },
                    onDelete = { onDelete(recipe.id) }
                )
            }
        }
        item { SectionTitle("Kategorien") }
        item { CategoryGrid(RecipeCategories.all, onCategory) }
        item { SectionTitle("Favoriten") }
        item {
            // With no favourites, a hint replaces the horizontal row, and the section title stays
            // visible.
            if (favourites.isEmpty()) {
                Text("Noch keine Favoriten. Tippe im Rezept auf das Herz.", Modifier.padding(horizontal = 18.dp), color = AppTextSecondary)
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(horizontal = 18.dp)) {
                    // Keyed by id like the search results, so favourite ids must also be unique.
                    items(favourites, key = { it.id }) { recipe ->
                        FavoriteCard(recipe, onClick = { onRecipe(recipe) }, onEdit = { onEdit(recipe) }, onDelete = { onDelete(recipe.id) })
                    }
                }
            }
        }
    }
}
