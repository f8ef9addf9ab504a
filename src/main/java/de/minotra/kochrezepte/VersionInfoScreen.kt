/*
 * Builds the maintenance page where the user starts a recipe sync or an update check and sees the
 * installed version in a panel at the bottom. Each of the two cards has its own running flag in
 * composition state. The flag blocks a second start and switches the card title to "Suche …" until
 * the work reports back. The recipe sync runs as a coroutine through syncRecipes, which hands
 * changed lists to the caller's onRecipesSynced. The update check goes through
 * FirebaseUpdateManager.fetchLatest's callback, and only a result with isUpdateAvailable is stored
 * in availableUpdate, whose non-null value is what shows the dialog.
 */
package de.minotra.kochrezepte

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Separate Wartungsseite für Such- und Versionsfunktionen.
 *
 * Die Rezeptsuche läuft im Coroutine-Scope der Seite, die Updateprüfung
 * über den [FirebaseUpdateManager]. Ein gefundenes Update wird als Dialog angezeigt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VersionInfoScreen(
    recipes: List<Recipe>,
    onRecipesSynced: (List<Recipe>) -> Unit,
    onBack: () -> Unit
) {
    // Takes over the system back gesture so it leaves through the same onBack as the toolbar
    // arrow.
    BackHandler(onBack = onBack)

    val context = LocalContext.current
    // remember keeps one store across recompositions, and the application context keeps it from
    // holding on to the activity.
    val settingsStore = remember { AppSettingsStore(context.applicationContext) }
    // Coroutines launched here belong to this screen's composition and are cancelled when the
    // screen leaves it.
    val recipeSyncScope = rememberCoroutineScope()
    var recipeSyncRunning by remember { mutableStateOf(false) }
    var updateCheckRunning by remember { mutableStateOf(false) }
    // Null means no dialog; a non-null value makes the block at the end of the function show the
    // update dialog.
    var availableUpdate by remember { mutableStateOf<RemoteUpdateInfo?>(null) }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { versionInfoTitle() },
                navigationIcon = { screenNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = AppText,
                    navigationIconContentColor = AppText
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                DrawerMenuCard(
                    icon = { menuIcon(MenuMagnifier) },
                    title = if (recipeSyncRunning) "Suche …" else "Nach Rezepten suchen",
                    onClick = {
                        if (!recipeSyncRunning) {
                            // The flag is set before the launch, so a second tap arriving before
                            // the coroutine starts already finds it true and is ignored.
                            recipeSyncRunning = true
                            recipeSyncScope.launch {
                                // The recipes captured here are the list from the composition in
                                // which the card was tapped, not any list that arrives later.
                                syncRecipes(
                                    context = context,
                                    localRecipes = recipes,
                                    settingsStore = settingsStore,
                                    onRecipesSynced = onRecipesSynced,
                                    onFinished = { recipeSyncRunning = false }
                                )
                            }
                        }
                    }
                )
                DrawerMenuCard(
                    icon = { menuIcon(MenuRefresh) },
                    title = if (updateCheckRunning) "Suche …" else "Nach Updates suchen",
                    onClick = {
                        if (!updateCheckRunning) {
                            updateCheckRunning = true
                            // The flag is only cleared inside this callback, so the card stays on
                            // "Suche …" until fetchLatest reports a result.
                            FirebaseUpdateManager.fetchLatest(true) { result ->
                                result
                                    .onSuccess { remoteUpdate ->
                                        if (remoteUpdate.isUpdateAvailable) {
                                            // Only this branch opens the dialog; an up-to-date
                                            // version just gives a toast and leaves the state
                                            // null.
                                            availableUpdate = remoteUpdate
                                        } else {
                                            Toast.makeText(
                                                context,
                                                "Du nutzt bereits die aktuelle Version.",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                    .onFailure {
                                        Toast.makeText(
                                            context,
                                            "Update-Suche derzeit nicht möglich.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                // This runs after either branch, so a failed check also makes the
                                // card tappable again.
                                updateCheckRunning = false
                            }
                        }
                    }
                )
            }

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp),
                shape = RoundedCornerShape(16.dp),
                color = AppPanelSurface,
                border = BorderStroke(1.dp, AppBorder)
            ) {
                sheetVersionInfo()
            }
        }
    }

    // Every dismiss path sets availableUpdate back to null, which removes the dialog on the next
    // recomposition.
    availableUpdate?.let { updateInfo ->
        AlertDialog(
            onDismissRequest = { availableUpdate = null },
            title = { Text(updateInfo.title.ifBlank { "Neue Version verfügbar" }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "Version ${updateInfo.latestVersionName}",
                        fontWeight = FontWeight.Bold
                    )
                    // A blank release text is left out rather than shown as an empty line.
                    if (updateInfo.text.isNotBlank()) Text(updateInfo.text)
                }
            },
            confirmButton = {
                if (updateInfo.downloadUrl.isNotBlank()) {
                    TextButton(
                        onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.downloadUrl)))
                            availableUpdate = null
                        }
                    ) { Text("Herunterladen") }
                } else {
                    TextButton(onClick = { availableUpdate = null }) { Text("Okay") }
                }
            },
            dismissButton = {
                if (updateInfo.downloadUrl.isNotBlank()) {
                    TextButton(onClick = { availableUpdate = null }) { Text("Später") }
                }
            }
        )
    }
}

/**
 * Short names for the two material icons used by the cards.
 */
private val MenuMagnifier: ImageVector = Icons.Filled.Search
private val MenuRefresh: ImageVector = Icons.Filled.Refresh

@Composable
private fun versionInfoTitle() {
    Text("Version & Updates", fontWeight = FontWeight.Bold)
}

@Composable
private fun screenNavigationIcon(onBack: () -> Unit) = BackNavigationIcon(onBack)

@Composable
private fun menuIcon(icon: ImageVector) {
    // A null contentDescription marks the icon as decorative; the card title carries the meaning
    // for accessibility services.
    Icon(imageVector = icon, contentDescription = null)
}

// The panel at the bottom of the page: the installed version name and code from BuildConfig.
@Composable
private fun sheetVersionInfo() {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Version ${BuildConfig.VERSION_NAME}", color = AppText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Versionscode ${BuildConfig.VERSION_CODE}", color = AppTextSecondary, fontSize = 12.sp)
    }
}

/**
 * Syncs the published recipes from the stored endpoint. The list goes to onRecipesSynced only when
 * something was added, updated or withdrawn, as the start-up sync decides. The outcome is shown as
 * a toast, and onFinished runs in every case.
 */
private suspend fun syncRecipes(
    context: Context,
    localRecipes: List<Recipe>,
    settingsStore: AppSettingsStore,
    onRecipesSynced: (List<Recipe>) -> Unit,
    onFinished: () -> Unit
) {
    // The endpoint is read on every call, so a changed publisher setting applies from the next tap
    // on.
    val synced = PublishedRecipeManager.sync(
        context = context,
        localRecipes = localRecipes,
        endpoint = settingsStore.loadPublisherEndpoint()
    )
    // Toasts need the main thread, whichever thread the sync resumed on.
    withContext(Dispatchers.Main) { synced
        .onSuccess { result ->
            if (result.added > 0 || result.updated > 0 || result.withdrawn > 0) {
                onRecipesSynced(result.recipes)
                Toast.makeText(
                    context,
                    "Rezepte aktualisiert: ${result.added} neu, ${result.updated} geändert, ${result.withdrawn} entfernt.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(context, "Keine neuen Rezepte gefunden.", Toast.LENGTH_LONG).show()
            }
        }
        .onFailure {
            Toast.makeText(context, "Rezeptsuche derzeit nicht möglich.", Toast.LENGTH_LONG).show()
        }
    }
    // This comes after the withContext block returns, so the card leaves "Suche …" only once the
    // toast has been queued.
    onFinished()
}
