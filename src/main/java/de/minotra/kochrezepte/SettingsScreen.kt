/*
 * Builds the settings screen: a title bar whose taps reveal an admin section, then a lazy list
 * with notification, theme, backup and, once unlocked, admin items, followed by one status line.
 * SettingsScreen owns all state as remembered Compose state and hands it to child items as getter
 * and setter lambdas, so the children read and change the same values. Three activity-result
 * launchers do the file work. One writes a JSON backup, one reads a chosen backup and passes it to
 * onRestore, and one runs ML Kit text recognition on a picked image to build a recipe draft. Each
 * outcome ends up in the single status string.
 */
package de.minotra.kochrezepte

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * State here lives only as long as this composition. The PayPal URL, publisher endpoint and token
 * are read from the store once, on first composition, so later writes to the store are not picked
 * up here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    recipes: List<Recipe>,
    themeMode: String,
    brandFont: String,
    onBack: () -> Unit,
    onThemeModeChange: (String) -> Unit,
    onBrandFontChange: (String) -> Unit,
    onRestore: (RestoredBackup) -> Unit,
    onAdminRecipeDraft: (Recipe) -> Unit
) {
    // System back goes to the same onBack as the toolbar icon.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // The application context lets the remembered store avoid holding the activity context.
    val settingsStore = remember { AppSettingsStore(context.applicationContext) }
    // This is kept as a MutableState object rather than a delegate, because
    // NotificationsSettingsItem receives the object itself and can both read and set it.
    val notificationsEnabled = remember { mutableStateOf(settingsStore.loadNotificationsEnabled()) }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
    }
    var supportPayPalUrl by remember { mutableStateOf(settingsStore.loadSupportPayPalUrl()) }
    var publisherEndpoint by remember { mutableStateOf(settingsStore.loadPublisherEndpoint()) }
    var publisherToken by remember { mutableStateOf(settingsStore.loadPublisherToken()) }
    var publisherTestRunning by remember { mutableStateOf(false) }
    // The tap count and the unlocked flag are not persisted, so leaving the screen locks the admin
    // section again.
    var adminSettingsTapCount by remember { mutableStateOf(0) }
    var adminSettingsUnlocked by remember { mutableStateOf(false) }
    var adminSettingsOcrRunning by remember { mutableStateOf(false) }
    var adminSettingsDraft by remember { mutableStateOf<Recipe?>(null) }
    var adminSettingsOcrPreview by remember { mutableStateOf<String?>(null) }
    // This is the one message shared by the backup, restore and OCR flows and by AdminSetup. When
    // it is null, no status item is shown.
    var status by remember { mutableStateOf<String?>(null) }
    // The scope belongs to this composition, so coroutines started from AdminSetup are cancelled
    // when the screen leaves.
    val adminSettingsCoroutineScope = rememberCoroutineScope()
    val adminSettingsTextRecognizer = remember {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }
    // Closes the recognizer when the screen leaves composition, releasing its resources. Because
    // the key never changes, this runs once.
    DisposableEffect(adminSettingsTextRecognizer) {
        onDispose { adminSettingsTextRecognizer.close() }
    }

    // When the user cancels the file dialog, the uri is null, and the callback returns without
    // touching status.
    val backupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Any exception becomes a failure status. That includes error() when openOutputStream
        // returns null.
        runCatching {
            val backupJson = BackupManager.createBackup(context, recipes, themeMode, brandFont)
            val stream = context.contentResolver.openOutputStream(uri) ?: error("Datei konnte nicht geöffnet werden")
            // use closes the writer, and with it the stream, even if write throws.
            stream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(backupJson)
            }
        }.onSuccess {
            status = "Backup wurde gespeichert."
        }.onFailure { error ->
            status = "Backup fehlgeschlagen: ${error.message ?: "Unbekannter Fehler"}"
        }
    }

    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The whole file is read into one string before parsing. A null input stream turns into an
        // error() failure.
        runCatching {
            val backupJson = context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.readText()
            } ?: error("Backup konnte nicht gelesen werden")
            // The value returned by restoreBackup reaches onSuccess. Parse or validation
            // exceptions end in onFailure, which falls back to a default text when the message is
            // null.
            BackupManager.restoreBackup(context, backupJson)
        }.onSuccess { restoredBackup ->
            onRestore(restoredBackup)
            // onRestore runs first, then the count is reported. For example, a backup with 12
            // recipes reports 12.
            status = "Backup wiederhergestellt: ${restoredBackup.recipes.size} Rezepte."
        }.onFailure { error ->
            status = "Wiederherstellung fehlgeschlagen: ${error.message ?: "Ungültiges Backup"}"
        }
    }

    val adminSettingsImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Clears the previous draft and preview before the new run, so an old result is never
        // shown next to a new one.
        adminSettingsOcrRunning = true
        adminSettingsDraft = null
        adminSettingsOcrPreview = null
        // runCatching only covers decoding the image. process is asynchronous, so recognition
        // errors arrive later in the failure listener, and every path resets the running flag.
        runCatching {
            InputImage.fromFilePath(context, uri)
        }.onSuccess { inputImage ->
            adminSettingsTextRecognizer.process(inputImage)
                .addOnSuccessListener { result ->
                    adminSettingsOcrRunning = false
                    // Trimmed text that is still blank counts as no recipe. The draft stays null
                    // in that case.
                    val recognizedText = result.text.trim()
                    if (recognizedText.isBlank()) {
                        status = "Auf dem Bild wurde kein lesbarer Rezepttext erkannt."
                    } else {
                        // The preview is capped at the first 700 characters, while the parser gets
                        // the full text. A 2,000-character scan previews 700 characters and parses
                        // all 2,000.
                        adminSettingsOcrPreview = recognizedText.take(700)
                        adminSettingsDraft = AdminRecipeParser.parse(recognizedText)
                        status = "Rezept erkannt. Bitte den Entwurf vor dem Speichern prüfen."
                    }
                }
                .addOnFailureListener { error ->
                    adminSettingsOcrRunning = false
                    status = "Texterkennung fehlgeschlagen: ${error.message ?: "Unbekannter Fehler"}"
                }
        }.onFailure { error ->
            adminSettingsOcrRunning = false
            status = "Foto konnte nicht gelesen werden: ${error.message ?: "Unbekannter Fehler"}"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // Repeated taps on the title unlock the admin section.
                    SettingsAppBarTitle(
                        unlocked = adminSettingsUnlocked,
                        tapCount = adminSettingsTapCount,
                        onTap = {
                            if (status != null) {
                                // A tap while a status is shown only dismisses it and is not
                                // counted toward unlocking.
                                status = null
                                return@SettingsAppBarTitle
                            }
                            if (!adminSettingsUnlocked) {
                                adminSettingsTapCount += 1
                                // With no status showing, three taps move the count 1, 2, 3. The
                                // third tap unlocks and resets the count to 0.
                                if (adminSettingsTapCount >= 3) {
                                    adminSettingsUnlocked = true
                                    adminSettingsTapCount = 0
                                }
                            } else {
                                // After unlocking, taps only keep the count at 0. Nothing here
                                // locks the section again.
                                adminSettingsTapCount = 0
                            }
                        }
                    )
                },
                navigationIcon = { SettingsBackIcon(onBack = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = AppText,
                    navigationIconContentColor = AppText
                )
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 10.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                // The permission launcher and the shared notificationsEnabled state are passed
                // down, so the item handles both the permission request and the toggle.
                NotificationsSettingsItem(
                    settingsStore = settingsStore,
                    context = context,
                    notificationPermissionLauncher = notificationPermissionLauncher,
                    notificationsEnabled = notificationsEnabled
                )
            }
            // A ThemeModeCardItem is built from the current mode and the change callback, and its
            // invoke is called inside this lazy item.
            item { with(ThemeModeCardItem(themeMode, onThemeModeChange)) { invoke() } }
            item { BackupSetting(backupLauncher, restoreLauncher) }

            // The admin item exists only while unlocked. Its values are passed as lambdas, so
            // AdminSetup reads them when called and writes back into this screen's state.
            if (adminSettingsUnlocked) {
                item {
                    AdminSetup(
                        settingsStore = settingsStore,
                        scope = adminSettingsCoroutineScope,
                        adminImageLauncher = adminSettingsImageLauncher,
                        supportPayPalUrl = { supportPayPalUrl },
                        supportPayPalUrlUpdate = { supportPayPalUrl = it },
                        status = { status },
                        statusUpdate = { status = it },
                        adminPublisherEndpoint = { publisherEndpoint },
                        onAdminPublisherEndpointChange = { publisherEndpoint = it },
                        adminPublisherToken = { publisherToken },
                        onAdminPublisherTokenChange = { publisherToken = it },
                        publisherTestRunning = { publisherTestRunning },
                        onPublisherTestRunningChange = { publisherTestRunning = it },
                        adminOcrRunning = { adminSettingsOcrRunning },
                        adminDraft = { adminSettingsDraft },
                        onAdminDraftChange = { adminSettingsDraft = it },
                        onAdminRecipeDraft = onAdminRecipeDraft,
                        adminOcrPreview = { adminSettingsOcrPreview },
                        onAdminOcrPreviewChange = { adminSettingsOcrPreview = it }
                    )
                }
            }

            // The status item is added last, so the message appears below all sections.
            status?.let { message -> item { SettingsStatusMessage(message) } }
        }
    }
}

/**
 * The shared section heading. Its small top padding separates it from the item above.
 */
@Composable
fun SettingsSectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 6.dp),
        color = AppText,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}

// The settings title. Each tap goes to onTap, which first clears a shown status and otherwise
// counts the taps that unlock the admin section.
@Composable
private fun SettingsAppBarTitle(unlocked: Boolean, tapCount: Int, onTap: () -> Unit) {
    Text(
        "Einstellungen",
        modifier = Modifier.clickable(onClick = onTap),
        fontWeight = FontWeight.Bold
    )
}

/**
 * Delegates to the app-wide back icon with the same callback.
 */
@Composable
private fun SettingsBackIcon(onBack: () -> Unit) = BackNavigationIcon(onBack)

// The card with the two backup actions. The launchers' callbacks in SettingsScreen write and read
// the chosen file.
@Composable
private fun BackupSetting(
    backupLauncher: ManagedActivityResultLauncher<String, Uri?>,
    restoreLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    // The heading is emitted in the same lazy item as the card.
    SettingsSectionTitle("Backup")
    Card(
        colors = CardDefaults.cardColors(containerColor = AppPanelSurface, contentColor = AppText)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Sichern & Wiederherstellen", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "Rezepte und Einstellungen in einer Datei sichern oder aus einer Backup-Datei wiederherstellen.",
                color = AppTextSecondary,
                fontSize = 13.sp
            )
            // The two spacers set the gaps between the description, the backup button and the
            // restore button.
            Spacer(modifier = Modifier.height(14.dp))
            // The argument is the suggested file name; the user picks the location.
            Button(
                onClick = { backupLauncher.launch("dd-kochen-backup.json") },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AppAccent, contentColor = Color.White)
            ) { Text("Backup erstellen") }
            Spacer(modifier = Modifier.height(8.dp))
            // The picker is limited to JSON documents, matching the type the backup launcher
            // creates.
            OutlinedButton(
                onClick = { restoreLauncher.launch(arrayOf("application/json")) },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, AppBorder),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AppText)
            ) { Text("Backup wiederherstellen") }
        }
    }
}

// Shows the current status message below the settings.
@Composable
private fun SettingsStatusMessage(message: String) {
    Text(message, color = AppTextSecondary, fontSize = 14.sp)
}
