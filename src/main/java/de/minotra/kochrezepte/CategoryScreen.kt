/*
 * Shows the recipes of one category as a scrollable list of cards, under a transparent top bar
 * with the category name and a back arrow, over the app's background brush. CategoryScreen keeps
 * no state of its own. It receives the list and passes taps, edits and deletes back up through
 * callbacks, and delete hands over only the recipe id. The back arrow and the system back gesture
 * both lead to the same onBack. An empty list shows a notice instead of the list.
 */
package de.minotra.kochrezepte

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryScreen(
    category: String,
    recipes: List<Recipe>,
    onBack: () -> Unit,
    onRecipe: (Recipe) -> Unit,
    onEdit: (Recipe) -> Unit,
    onDelete: (String) -> Unit
) {
    // Routes the system back gesture to the same onBack as the toolbar arrow, so both leave the
    // screen the same way.
    BackHandler(onBack = onBack)

    // The Box paints the gradient once behind everything. Scaffold and TopAppBar use transparent
    // containers so that it shows through.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appScreenBackgroundBrush()),
        contentAlignment = Alignment.TopStart
    ) {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { CategoryTitle(category) },
                    navigationIcon = { BackNavigationIcon(onBack) },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        navigationIconContentColor = AppText,
                        titleContentColor = AppText
                    )
                )
            }
        ) { padding ->
            if (recipes.isEmpty()) {
                // Applying the Scaffold padding keeps the notice clear of the top bar, and
                // centering uses the remaining space.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "In dieser Kategorie gibt es noch keine Rezepte.",
                        color = AppTextSecondary
                    )
                }
            } else {
                // The Scaffold padding pushes the list below the top bar. contentPadding then adds
                // side and bottom room inside the scrollable area, so the last card can scroll
                // clear of the edge.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 8.dp,
                        end = 16.dp,
                        bottom = 24.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    // Keying by id ties each card's composition state to its recipe when items are
                    // removed or reordered. Ids must be unique within the list, because LazyColumn
                    // rejects duplicate keys.
                    items(recipes, key = { it.id }) { recipe ->
                        RecipeListCard(
                            recipe = recipe,
                            onClick = { onRecipe(recipe) },
                            onEdit = { onEdit(recipe) },
                            onDelete = { onDelete(recipe.id) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun CategoryTitle(category: String) {
    Text(category, fontWeight = FontWeight.Bold)
}

/**
 * The back arrow; with onBack it is its own button, without it the icon for a button around it.
 */
@Composable
fun BackNavigationIcon(onBack: (() -> Unit)? = null) {
    if (onBack == null) {
        // Both branches use the same content description, so accessibility services announce the
        // arrow the same way either way.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
    } else {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
        }
    }
}
