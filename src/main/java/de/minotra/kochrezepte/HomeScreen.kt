package de.minotra.kochrezepte

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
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
    // Kept across recompositions only, through remember rather than rememberSaveable.
    var query by remember { mutableStateOf("") }
    // A blank query gives no results rather than every recipe. A match is a case-insensitive
    // substring in the title or in any ingredient. The list is recomputed only when query or
    // recipes change.
    val results = remember(query, recipes) { if (query.isBlank()) emptyList() else recipes.filter { it.title.contains(query, true) || it.ingredients.any { ing -> ing.contains(query, true) } } }
    // Favorites ignore the search query and are refiltered on every recomposition.
    val fav = recipes.filter { it.favorite }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Keyed on openMenuOnStart, so this reruns only when the flag changes. open() suspends until
    // the drawer has finished opening, so onMenuOpenConsumed runs afterwards. If the effect is
    // cancelled first, it is not called and the flag stays set.
    LaunchedEffect(openMenuOnStart) {
        if (openMenuOnStart) {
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
                drawerContentColor = appText,
            ) {
                drawerSheetContent(brandFont, scope, drawerState, onSettings, onVersionInfo, onInfoContact, onSupport)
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
            Scaffold(
                floatingActionButton = { homeScreenFab(onAdd) },
                containerColor = Color.Transparent
            ) { p ->
                homeScreenBody(p, brandFont, scope, drawerState, results, onRecipe, onEdit, onDelete, onCategory, fav, queryState = { query }, setQuery = { query = it })
            }
        }
    }
}
