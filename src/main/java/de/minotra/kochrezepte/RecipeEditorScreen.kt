/*
 * Shows a form for creating a new recipe or editing an existing one, seeded from `existing` or
 * else from `initialDraft`, and hands the finished `Recipe` to `onSave`. Title, category,
 * ingredient text, step text and image path are held as Compose state and reset whenever either
 * source id changes. Picked images are copied through `RecipeImageStorage` under fresh file names.
 * Copies made in this session are deleted when replaced or removed, while the existing recipe's
 * stored image is deleted only when saving. Saving splits the multi-line fields into trimmed,
 * non-blank lists and is enabled only when title, ingredients and steps all contain text.
 */
package de.minotra.kochrezepte

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * When `existing` is null the screen behaves as a creation screen even if `initialDraft` is given;
 * the draft only pre-fills the fields and supplies its id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipeEditorScreen(
    existing: Recipe?,
    initialDraft: Recipe? = null,
    onBack: () -> Unit,
    onSave: (Recipe) -> Unit
) {
    // The system back gesture goes to the same `onBack` as the "Abbrechen" button, so both leave
    // without calling `onSave`.
    BackHandler(onBack = onBack)

    val context = LocalContext.current
    // `existing` wins over `initialDraft` when both are passed, so every field is taken from the
    // recipe being edited.
    val sourceRecipe = existing ?: initialDraft

    // Every remembered value is keyed on both ids, so switching to another recipe or draft
    // re-seeds the form. A draft keeps its own id. Only when neither source exists is a random
    // UUID generated, and it then stays stable across recompositions.
    val recipeId = remember(existing?.id, initialDraft?.id) { sourceRecipe?.id ?: UUID.randomUUID().toString() }
    var title by remember(existing?.id, initialDraft?.id) { mutableStateOf(sourceRecipe?.title ?: "") }
    // A new recipe starts in the first entry of `RecipeCategories.all`.
    var category by remember(existing?.id, initialDraft?.id) { mutableStateOf(sourceRecipe?.category ?: RecipeCategories.all.first()) }
    // Lists are edited as one text per field, one entry per line. For example, ["Mehl", "Zucker"]
    // becomes "Mehl\nZucker", and saving splits it back apart.
    var ingredients by remember(existing?.id, initialDraft?.id) { mutableStateOf(sourceRecipe?.ingredients?.joinToString("\n").orEmpty()) }
    var steps by remember(existing?.id, initialDraft?.id) { mutableStateOf(sourceRecipe?.steps?.joinToString("\n").orEmpty()) }
    var imagePath by remember(existing?.id, initialDraft?.id) { mutableStateOf(sourceRecipe?.imagePath) }

    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // The current path is captured before the state is overwritten, so the replaced copy
            // can be cleaned up afterwards.
            val previousPath = imagePath
            // Each pick gets a unique name, recipeId plus "_" plus a new UUID. The copy therefore
            // never overwrites the existing recipe's stored file, which must survive in case the
            // user cancels.
            val newPath = RecipeImageStorage.copyFromUri(context, uri, recipeId + "_" + UUID.randomUUID())
            // A null result from the copy leaves the previous image and state untouched.
            if (newPath != null) {
                // Only copies made during this editing session are deleted here. The existing
                // recipe's own image is left for the save handler, so cancelling still finds it on
                // disk.
                if (previousPath != null && previousPath != existing?.imagePath) {
                    RecipeImageStorage.delete(context, previousPath)
                }
                imagePath = newPath
            }
        }
    }

    // Transparent container and top bar colours let whatever is drawn behind the screen show
    // through.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(if (existing == null) "Neues Rezept" else "Rezept bearbeiten") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("Abbrechen", color = AppText) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = AppText,
                    titleContentColor = AppText
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Gerichtbild", color = AppText, fontWeight = FontWeight.SemiBold)
            // With an image set, a 16:9 preview is shown together with replace and remove buttons.
            // Otherwise a single optional picker button is shown.
            if (imagePath != null) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.24f))
                ) {
                    RecipeImagePreview(
                        path = imagePath,
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                        contentDescription = "Rezeptbild",
                        shape = RoundedCornerShape(14.dp)
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    FilledTonalButton(
                        onClick = { imagePicker.launch(arrayOf("image/*")) },
                        modifier = Modifier.weight(1f)
                    ) { Text("Bild wählen") }
                    // Removing clears the path in state but deletes the file only if it is not the
                    // existing recipe's saved image. That image is deleted on save, once the
                    // removal is confirmed.
                    OutlinedButton(
                        onClick = {
                            if (imagePath != existing?.imagePath) {
                                RecipeImageStorage.delete(context, imagePath)
                            }
                            imagePath = null
                        },
                        modifier = Modifier.weight(1f)
                    ) { Text("Entfernen") }
                }
            } else {
                FilledTonalButton(
                    onClick = { imagePicker.launch(arrayOf("image/*")) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = AppSurfaceAlt,
                        contentColor = AppText
                    )
                ) { Text("Bild aus Galerie wählen (optional)") }
            }

            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Titel") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = AppText,
                    unfocusedTextColor = AppText,
                    focusedContainerColor = AppSurface,
                    unfocusedContainerColor = AppSurface,
                    cursorColor = AppAccent,
                    focusedBorderColor = AppAccent,
                    unfocusedBorderColor = AppBorder,
                    focusedLabelColor = AppAccent,
                    unfocusedLabelColor = AppTextSecondary
                )
            )

            Text("Kategorie", color = AppText, fontWeight = FontWeight.SemiBold)
            // One chip per category; tapping a chip replaces the single selected value, so exactly
            // one category is always chosen.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                RecipeCategories.all.forEach { value ->
                    FilterChip(
                        selected = category == value,
                        onClick = { category = value },
                        label = { Text(value) }
                    )
                }
            }

            OutlinedTextField(
                value = ingredients,
                onValueChange = { ingredients = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(210.dp),
                label = { Text("Zutaten (eine Zeile pro Zutat)") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = AppText,
                    unfocusedTextColor = AppText,
                    focusedContainerColor = AppSurface,
                    unfocusedContainerColor = AppSurface,
                    cursorColor = AppAccent,
                    focusedBorderColor = AppAccent,
                    unfocusedBorderColor = AppBorder,
                    focusedLabelColor = AppAccent,
                    unfocusedLabelColor = AppTextSecondary
                )
            )

            // Steps follow the same line-per-entry convention as ingredients, as the supporting
            // text tells the user.
            OutlinedTextField(
                value = steps,
                onValueChange = { steps = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
                label = { Text("Zubereitung (eine Zeile pro Schritt)") },
                supportingText = { Text("Jede Zeile wird als eigener Schritt gespeichert.") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = AppText,
                    unfocusedTextColor = AppText,
                    focusedContainerColor = AppSurface,
                    unfocusedContainerColor = AppSurface,
                    cursorColor = AppAccent,
                    focusedBorderColor = AppAccent,
                    unfocusedBorderColor = AppBorder,
                    focusedLabelColor = AppAccent,
                    unfocusedLabelColor = AppTextSecondary
                )
            )

            // `isNotBlank` rejects whitespace and empty lines, so a field holding only "\n \n"
            // keeps the button disabled even though saving would turn it into an empty list.
            val canSave = title.isNotBlank() && ingredients.isNotBlank() && steps.isNotBlank()
            Button(
                onClick = {
                    if (existing?.imagePath != null && existing.imagePath != imagePath) {
                        RecipeImageStorage.delete(context, existing.imagePath)
                    }
                    onSave(
                        Recipe(
                            id = recipeId,
                            title = title.trim(),
                            category = category,
                            ingredients = ingredients.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toList(),
                            steps = steps.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toList(),
                            cookingSteps = null,
                            favorite = sourceRecipe?.favorite ?: false,
                            imagePath = imagePath
                        )
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = canSave,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppAccent,
                    contentColor = Color.White
                )
            ) { Text("Speichern") }
            // Extra space after the save button keeps it clear of the bottom edge when the column
            // is scrolled to its end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
