/*
 * Shows one recipe with its image, category, title, ingredients and steps, and lets the user
 * change the recipe photo or publish the recipe. Recipe data is never changed here; favorite
 * toggling, cooking mode, navigation and image changes all go out through the callbacks. A new
 * photo comes from the gallery picker or from the camera writing into a cache file, is copied
 * through RecipeImageStorage, and its resulting path is passed to onImageChanged, while removal
 * passes null. Publishing runs from a confirm dialog into a coroutine calling publishRecipe, whose
 * message is held in state and shown in a result dialog. A busy flag blocks repeat requests until
 * the coroutine reports it has finished.
 */
package de.minotra.kochrezepte

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Circular outlined icon button used for every top-bar action. The accessibility label sits on the
 * outer Surface, so the icon passed in can declare a null contentDescription; the Surface draws
 * the 40 dp circle and border, and the IconButton fills it to take the clicks and the enabled
 * state.
 */
@Composable
fun RecipeToolButton(
    onClick: () -> Unit,
    contentDescription: String,
    tint: Color = AppText,
    enabled: Boolean = true,
    icon: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.size(40.dp).semantics { this.contentDescription = contentDescription },
        shape = CircleShape,
        color = AppPanelSurface,
        border = BorderStroke(1.dp, AppBorder.copy(alpha = 0.42f)),
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.fillMaxSize(),
            enabled = enabled,
        ) {
            // The tint is handed down as LocalContentColor, so an icon that sets no tint of its
            // own takes this colour.
            RecipeToolButtonContent(tint = tint, icon = icon)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipeDetailScreen(
    recipe: Recipe,
    onBack: () -> Unit,
    onFavorite: () -> Unit,
    onCooking: () -> Unit,
    onImageChanged: (String?) -> Unit,
) {
    // Intercepts the system back gesture so it runs the same onBack as the top-bar arrow.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // The application context, not the activity, is what the settings store and the publish
    // coroutine receive.
    val appContext = context.applicationContext
    // Created once while the screen stays in composition, not again on each recomposition.
    val settingsStore = remember { AppSettingsStore(appContext) }
    // Tied to this composition. If the screen leaves composition during a publish, the coroutine
    // is cancelled, and the finally block in publishRecipe still clears the busy flag.
    val publisherScope = rememberCoroutineScope()
    // Keyed by recipe.id, so the busy flag, the confirm dialog and any pending result message
    // reset when a different recipe is shown.
    var publisherBusy by remember(recipe.id) { mutableStateOf(false) }
    var showPublishConfirm by remember(recipe.id) { mutableStateOf(false) }
    var publisherResultMessage by remember(recipe.id) { mutableStateOf<String?>(null) }
    // Re-read on every recomposition; when it is false the publish button is not composed at all.
    val canPublish = settingsStore.isPublisherConfigured()
    var showImageActions by remember { mutableStateOf(false) }

    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // Each pick gets a fresh key, for example "42_" followed by a new random UUID for
            // recipe id 42, so a second photo for the same recipe never reuses the first one's
            // key.
            val imageKey = "${recipe.id}_${UUID.randomUUID()}"
            val imagePath = RecipeImageStorage.copyFromUri(
                context = context,
                uri = uri,
                storageKey = imageKey,
            )
            // A null path from the copy is ignored, so a failed copy leaves the current image
            // unchanged.
            if (imagePath != null) {
                onImageChanged(imagePath)
            }
        }
    }

    // TakePicture only returns a Boolean, so the target URI and its backing file are held here
    // between launch and result, saved so that they outlive a recreation while the camera is open.
    var pendingCameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Set by the camera button right before launch and read back in the result callback below.
    var pendingCameraFile by rememberSaveable { mutableStateOf<File?>(null) }

    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { success: Boolean ->
        val uri = pendingCameraUri
        // Both values are read once at the start, so clearing the state below cannot affect the
        // copy.
        val tempFile = pendingCameraFile
        // A cancelled capture returns false; then nothing is copied, but the temp file is still
        // deleted and the pending state cleared.
        if (success && uri != null) {
            val imageKey = "${recipe.id}_${UUID.randomUUID()}"
            // The photo is copied out of the cache file into recipe image storage; only a non-null
            // path reaches onImageChanged.
            RecipeImageStorage.copyFromUri(
                context = context,
                uri = uri,
                storageKey = imageKey,
            )?.let(onImageChanged)
        }
        // The cache file is only a capture target, and it is removed whether or not the copy
        // worked.
        tempFile?.delete()
        // Clearing both values keeps a later result from reusing this capture's URI.
        pendingCameraUri = null
        pendingCameraFile = null
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appScreenBackgroundBrush()),
        contentAlignment = Alignment.TopStart,
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        RecipeToolButton(
                            onClick = onBack,
                            contentDescription = "Zurück",
                            icon = { BackNavigationIcon() },
                        )
                    },
                    actions = {
                        if (canPublish) {
                            // Disabled while a publish is running, so a second request cannot
                            // start until onFinished clears the flag.
                            RecipeToolButton(
                                onClick = { showPublishConfirm = true },
                                contentDescription = "Rezept veröffentlichen",
                                enabled = !publisherBusy,
                                icon = { PublishRecipeIcon() },
                            )
                        }
                        RecipeToolButton(
                            onClick = onFavorite,
                            contentDescription = "Favorit umschalten",
                            tint = if (recipe.favorite) MaterialTheme.colorScheme.error else AppTextSecondary,
                            icon = {
                                Icon(
                                    imageVector = if (recipe.favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = null,
                                    modifier = Modifier.size(21.dp),
                                    tint = if (recipe.favorite) MaterialTheme.colorScheme.error else AppTextSecondary,
                                )
                            },
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        navigationIconContentColor = AppText,
                        titleContentColor = AppText,
                        actionIconContentColor = AppText,
                    ),
                )
            },
            bottomBar = {
                Surface(
                    modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars),
                    color = AppPanelSurfaceStrong,
                    contentColor = AppText,
                    shadowElevation = 12.dp,
                ) {
                    // The bottom bar's insets padding keeps the cooking button above the system
                    // navigation bar.
                    CookingButton(onCooking)
                }
            },
            containerColor = Color.Transparent,
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 14.dp, top = 2.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // An image counts as present if the recipe has a stored path or a non-null bundled
                // resource. Either one switches to the 16:9 image card, and the edit button opens
                // the same sheet as the "add photo" row.
                val hasRecipeImage = recipe.imagePath != null || bundledRecipeImageRes(recipe) != null
                if (hasRecipeImage) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Card(
                            modifier = Modifier.fillMaxSize(),
                            shape = RoundedCornerShape(24.dp),
                            colors = CardDefaults.cardColors(containerColor = AppPanelSurface),
                            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                            border = BorderStroke(1.dp, AppBorder.copy(alpha = 0.42f)),
                        ) {
                            // RecipeVisual decides what to draw for the stored path or the bundled
                            // image.
                            RecipeImageCardContent(recipe = recipe)
                        }

                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(10.dp)
                                .size(40.dp),
                            shape = CircleShape,
                            color = Color.Black.copy(alpha = 0.52f),
                            contentColor = Color.White,
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.20f)),
                        ) {
                            // The translucent black circle keeps the white edit icon readable over
                            // any photo.
                            ImageEditButton(onClick = { showImageActions = true })
                        }
                    }
                } else {
                    // Shown only when there is no image at all; the whole row is tappable.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(62.dp)
                            .clickable { showImageActions = true },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Foto hinzufügen",
                            color = AppTextSecondary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )

                        Spacer(modifier = Modifier.width(9.dp))

                        Icon(
                            imageVector = Icons.Default.PhotoCamera,
                            contentDescription = "Foto hinzufügen",
                            modifier = Modifier.size(27.dp),
                            tint = AppAccent,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                Surface(
                    shape = RoundedCornerShape(50),
                    color = AppAccent.copy(alpha = 0.14f),
                ) {
                    RecipeCategoryChip(recipe = recipe)
                }

                Spacer(modifier = Modifier.height(7.dp))

                Text(
                    text = recipe.title,
                    color = AppText,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 32.sp,
                )

                Spacer(modifier = Modifier.height(12.dp))

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = AppPanelSurface,
                        contentColor = AppText,
                    ),
                    border = BorderStroke(1.dp, AppBorder.copy(alpha = 0.36f)),
                ) {
                    RecipeIngredientsSection(recipe = recipe)
                }

                Spacer(modifier = Modifier.height(12.dp))

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = AppPanelSurface,
                        contentColor = AppText,
                    ),
                    border = BorderStroke(1.dp, AppBorder.copy(alpha = 0.36f)),
                ) {
                    RecipeStepsSection(recipe = recipe)
                }

                // Extra empty space after the steps card at the end of the scroll.
                Spacer(modifier = Modifier.height(72.dp))
            }
        }
    }

    // Rendered outside the Scaffold so the dialog overlays the whole screen.
    if (showPublishConfirm) {
        // While a publish is running, outside taps and back presses do not close the dialog, and
        // both buttons are disabled.
        AlertDialog(
            onDismissRequest = {
                if (!publisherBusy) showPublishConfirm = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPublishConfirm = false
                        publisherBusy = true
                        publisherScope.launch {
                            publishRecipe(
                                appContext = appContext,
                                recipe = recipe,
                                settingsStore = settingsStore,
                                onResult = { publisherResultMessage = it },
                                onFinished = { publisherBusy = false },
                            )
                        }
                    },
                    enabled = !publisherBusy,
                ) { Text("Veröffentlichen") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showPublishConfirm = false },
                    enabled = !publisherBusy,
                ) { Text("Abbrechen") }
            },
            title = { Text("Rezept veröffentlichen?") },
            text = {
                Text("Möchtest du alle aktuellen Änderungen an „${recipe.title}“ für alle DD-Kochen-Nutzer veröffentlichen? Eine bereits veröffentlichte Version wird dabei einfach aktualisiert.")
            },
        )
    }

    // A non-null message means a publish has ended; dismissing it sets the state back to null,
    // which removes the dialog.
    publisherResultMessage?.let { message ->
        val isError = message.startsWith("Veröffentlichen fehlgeschlagen")
        AlertDialog(
            onDismissRequest = { publisherResultMessage = null },
            confirmButton = {
                TextButton(onClick = { publisherResultMessage = null }) { Text("OK") }
            },
            title = {
                Text(if (isError) "Veröffentlichen fehlgeschlagen" else "Veröffentlicht")
            },
            text = { Text(message) },
        )
    }

    if (showImageActions) {
        ModalBottomSheet(
            onDismissRequest = { showImageActions = false },
            containerColor = AppSurface,
            contentColor = AppText,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = "Rezeptfoto",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )

                // Creates a fresh temp JPEG under cacheDir/recipe_camera and wraps it in a content
                // URI so the camera app can write into it. getUriForFile needs a FileProvider
                // declared with the authority packageName + ".fileprovider" that covers this
                // folder.
                FilledTonalButton(
                    onClick = {
                        showImageActions = false
                        val cameraDir = File(context.cacheDir, "recipe_camera").apply { mkdirs() }
                        val tempFile = File.createTempFile("dish_", ".jpg", cameraDir)
                        val uri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".fileprovider",
                            tempFile,
                        )
                        pendingCameraFile = tempFile
                        pendingCameraUri = uri
                        cameraLauncher.launch(uri)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(
                        imageVector = Icons.Default.PhotoCamera,
                        contentDescription = null,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Foto aufnehmen")
                }

                OutlinedButton(
                    onClick = {
                        showImageActions = false
                        galleryLauncher.launch(arrayOf("image/*"))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(
                        imageVector = Icons.Default.PhotoLibrary,
                        contentDescription = null,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Aus Galerie wählen")
                }

                // Only a stored photo can be removed. A recipe showing just a bundled image offers
                // no remove action.
                if (recipe.imagePath != null) {
                    TextButton(
                        onClick = {
                            showImageActions = false
                            onImageChanged(null)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = null,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Foto entfernen")
                    }
                }
                Spacer(modifier = Modifier.height(18.dp))
            }
        }
    }

}

/**
 * Overrides LocalContentColor for the icon content, so any icon without its own tint is drawn in
 * the given colour.
 */
@Composable
fun RecipeToolButtonContent(tint: Color, icon: @Composable () -> Unit) {
    CompositionLocalProvider(LocalContentColor provides tint) { icon() }
}

@Composable
fun PublishRecipeIcon() {
    Icon(Icons.Default.CloudUpload, contentDescription = null, modifier = Modifier.size(21.dp))
}

@Composable
fun CookingButton(onCooking: () -> Unit) {
    // Fills the bottom bar's width, with its own padding as the margin from the bar's edges.
    Button(
        onClick = onCooking,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AppAccent, contentColor = Color.White),
    ) {
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Kochmodus starten", fontWeight = FontWeight.Bold)
    }
}

@Composable
fun RecipeImageCardContent(recipe: Recipe) {
    // Fills the card so the image covers the whole 16:9 area and is clipped by the card's rounded
    // shape.
    RecipeVisual(recipe, Modifier.fillMaxSize())
}

@Composable
fun ImageEditButton(onClick: () -> Unit) {
    // Carries its own content description, because the surrounding Surface sets none.
    IconButton(onClick = onClick) {
        Icon(Icons.Default.Edit, contentDescription = "Foto ändern", modifier = Modifier.size(20.dp))
    }
}

@Composable
fun RecipeCategoryChip(recipe: Recipe) {
    // Shows the category string as it is, inside the tinted pill drawn by the caller.
    Text(
        text = recipe.category,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        color = AppAccent,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun RecipeIngredientsSection(recipe: Recipe) {
    // Each ingredient becomes one bullet line; an empty list leaves only the heading.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Zutaten", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        recipe.ingredients.forEach { Text("• $it", color = AppTextSecondary) }
    }
}

@Composable
fun RecipeStepsSection(recipe: Recipe) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Zubereitung", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Steps are numbered from one in list order. For example, ["Wasser kochen", "Nudeln
        // zugeben"] shows as "1. Wasser kochen" and "2. Nudeln zugeben".
        recipe.steps.forEachIndexed { index, step -> Text("${index + 1}. $step", color = AppTextSecondary) }
    }
}

/**
 * Publishes with the stored publisher access and reports the outcome; failures start with
 * "Veröffentlichen fehlgeschlagen", which the result dialog relies on. onFinished runs in every case.
 */
suspend fun publishRecipe(
    appContext: Context,
    recipe: Recipe,
    settingsStore: AppSettingsStore,
    onResult: (String) -> Unit,
    onFinished: () -> Unit,
) {
    // Endpoint and token are read from the settings store at the moment of publishing, not when
    // the confirm dialog opened.
    try {
        // The call returns a result object rather than throwing for a failed publish. Success
        // reports the server revision, and failure reports the error message or "Unbekannter
        // Fehler" when the error has no message.
        PublishedRecipeManager.publish(
            context = appContext,
            recipe = recipe,
            endpoint = settingsStore.loadPublisherEndpoint(),
            token = settingsStore.loadPublisherToken(),
        ).onSuccess { result ->
            onResult("„${recipe.title}“ ist veröffentlicht (Revision ${result.revision}).")
        }.onFailure { error ->
            onResult("Veröffentlichen fehlgeschlagen: ${error.message ?: "Unbekannter Fehler"}")
        }
    } finally {
        // Clears the caller's busy flag even if the result handler or the publish call throws, or
        // the coroutine is cancelled.
        onFinished()
    }
}
