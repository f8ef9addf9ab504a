/*
 * Shows one recipe for cooking: a top bar with a back arrow, then the recipe title as the first
 * list row, then each step as a numbered card in a lazily built column. The system back gesture
 * and the bar's arrow both call the same onBack, so the caller decides where leaving goes. The
 * screen keeps no state of its own; everything comes from the Recipe passed in.
 */
package de.minotra.kochrezepte

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Cooking mode: the recipe's cooking steps, or its steps where it has none, numbered one below the
 * other.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CookingModeScreen(recipe: Recipe, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // The elvis falls back to steps only when cookingSteps is null. An empty cookingSteps list is
    // kept as it is, which leaves only the title row.
    val steps = recipe.cookingSteps ?: recipe.steps

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kochmodus") },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = AppText,
                    titleContentColor = AppText
                )
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title is a list item rather than part of the top bar, so it scrolls away with
            // the steps.
            item {
                Text(recipe.title, color = AppText, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            }
            itemsIndexed(steps) { index, step ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = AppPanelSurface, contentColor = AppText)
                ) {
                    // Numbering is 1-based and comes from the list index, so the third entry,
                    // index 2, is shown as "3. " followed by the step text.
                    Text(
                        "${index + 1}. $step",
                        modifier = Modifier.padding(16.dp),
                        fontSize = 19.sp,
                        lineHeight = 27.sp
                    )
                }
            }
        }
    }
}
