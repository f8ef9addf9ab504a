/*
 * Renders the admin card of the settings screen, with three sections: saving a PayPal donation
 * link, setting up and testing a publisher server, and picking a recipe image, followed by a
 * summary of the resulting draft and an excerpt of its recognised text. AdminSetup wraps each
 * getter and setter pair from the caller in a MutableState handle built by stateHandle. It passes
 * these handles to SettingsColumnContent, whose Content draws inside the card's column. Save
 * buttons trim the text fields, persist the values through AppSettingsStore and then set the
 * status line. The server test runs checkPublisherServer in the caller's coroutine scope, which
 * reports the result and clears the running flag. Content only reads the import flag, the draft
 * and the OCR preview and never writes them.
 */
package de.minotra.kochrezepte

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every editable value is a MutableState handle. Each write from a text
 * field or button therefore lands directly in whatever state the handle wraps. Each read of value
 * returns that state's current content.
 */
internal class SettingsColumnContent(
    private val settingsStore: AppSettingsStore,
    private val adminScope: CoroutineScope,
    private val adminImageLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val supportPayPalUrl: MutableState<String>,
    private val status: MutableState<String?>,
    private val publisherEndpoint: MutableState<String>,
    private val publisherToken: MutableState<String>,
    private val publisherTestRunning: MutableState<Boolean>,
    private val adminImportRunning: MutableState<Boolean>,
    private val adminDraft: MutableState<Recipe?>,
    private val onAdminRecipeDraft: (Recipe) -> Unit,
    private val adminOcrPreview: MutableState<String?>
) {
    /**
     * A member extension, so a call needs both a SettingsColumnContent and a ColumnScope as
     * receivers. AdminSetup supplies the first through with(...) and the second through the Card
     * content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
                        // Lays out the sections top to bottom in one column with 16 dp padding on
                        // all sides. Sections are separated by a spacer, a faint divider and
                        // another spacer.
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text("PayPal-Spendenlink", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "Hier kannst du deinen PayPal-Link hinterlegen. Dieser wird im Bereich Info & Kontakt für deine Nutzer verwendet.",
                                color = AppTextSecondary,
                                fontSize = 12.sp,
                                lineHeight = 17.sp
                            )
                            Spacer(Modifier.height(10.dp))
                            // Each keystroke writes the raw text into the handle, untrimmed.
                            // Trimming and persisting happen only when the save button below is
                            // pressed, so unsaved edits are not stored.
                            OutlinedTextField(
                                value = supportPayPalUrl.value,
                                onValueChange = {
                                    supportPayPalUrl.value = it
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("PayPal-Link") },
                                placeholder = { Text("https://www.paypal.com/donate/?hosted_button_id=…") },
                                singleLine = true
                            )
                            Spacer(Modifier.height(8.dp))
                            // The text is trimmed first, so the stored value and the blank check
                            // see the same string. For example, "  " becomes "", the empty string
                            // is saved and the status reads "PayPal-Link entfernt." instead of
                            // reporting a saved link.
                            FilledTonalButton(
                                onClick = {
                                    supportPayPalUrl.value = supportPayPalUrl.value.trim()
                                    settingsStore.saveSupportPayPalUrl(supportPayPalUrl.value)
                                    status.value = if (supportPayPalUrl.value.isBlank()) {
                                        "PayPal-Link entfernt."
                                    } else {
                                        "PayPal-Link gespeichert."
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("PayPal-Link speichern")
                            }

                            Spacer(Modifier.height(18.dp))
                            HorizontalDivider(color = AppBorder.copy(alpha = 0.35f))
                            Spacer(Modifier.height(14.dp))
                            Text("Rezept-Publisher 2.0", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "Dieser Publisher ist jetzt mit dem DD-Koch Tool kompatibel. " +
                                        "Du kannst Rezepte entweder aus der App oder aus dem Web-Tool für alle Nutzer veröffentlichen – " +
                                        "ohne neues APK.",
                                color = AppTextSecondary,
                                fontSize = 12.sp,
                                lineHeight = 17.sp
                            )
                            Spacer(Modifier.height(10.dp))
                            // Like the PayPal field, edits here only update the handle. Nothing
                            // reaches the settings store until one of the two publisher buttons is
                            // pressed.
                            OutlinedTextField(
                                value = publisherEndpoint.value,
                                onValueChange = {
                                    publisherEndpoint.value = it
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Publisher-Server URL") },
                                placeholder = { Text("https://…/publish") },
                                singleLine = true
                            )
                            Spacer(Modifier.height(8.dp))
                            // PasswordVisualTransformation only masks what is drawn on screen. The
                            // handle and the settings store still receive the token as plain text.
                            OutlinedTextField(
                                value = publisherToken.value,
                                onValueChange = {
                                    publisherToken.value = it
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Publisher-Token (Admin)") },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true
                            )
                            Spacer(Modifier.height(8.dp))
                            // Saves the endpoint and the token together after trimming both. The
                            // status message depends only on the token. With endpoint "" and token
                            // "abc" it still says "Publisher-Zugang gespeichert.", and with a
                            // blank token it says publishing is disabled, whatever the endpoint.
                            FilledTonalButton(
                                onClick = {
                                    publisherEndpoint.value = publisherEndpoint.value.trim()
                                    publisherToken.value = publisherToken.value.trim()
                                    settingsStore.savePublisherEndpoint(publisherEndpoint.value)
                                    settingsStore.savePublisherToken(publisherToken.value)
                                    status.value = if (publisherToken.value.isBlank()) {
                                        "Publisher-Token entfernt. Veröffentlichen ist deaktiviert."
                                    } else {
                                        "Publisher-Zugang gespeichert."
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Publisher-Server-Vorgaben speichern")
                            }
                            Spacer(Modifier.height(8.dp))
                            // Persists the trimmed values before testing, so the test uses exactly
                            // what was stored. The running flag is set to true before the
                            // coroutine starts, which disables this button at once. It stays
                            // disabled until checkPublisherServer sets the flag back to false. A
                            // blank endpoint also keeps the button disabled.
                            OutlinedButton(
                                onClick = {
                                    publisherEndpoint.value = publisherEndpoint.value.trim()
                                    publisherToken.value = publisherToken.value.trim()
                                    settingsStore.savePublisherEndpoint(publisherEndpoint.value)
                                    settingsStore.savePublisherToken(publisherToken.value)
                                    publisherTestRunning.value = true
                                    status.value = "Publisher-Server wird geprüft …"
                                    adminScope.launch {
                                        // Reads the endpoint and token from the handles when the
                                        // coroutine runs, not when the button was clicked. Status
                                        // and running updates go back through the same handles the
                                        // UI reads.
                                        checkPublisherServer(
                                            endpoint = publisherEndpoint.value,
                                            token = publisherToken.value,
                                            onStatus = { status.value = it },
                                            onRunning = { publisherTestRunning.value = it }
                                        )
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !publisherTestRunning.value && publisherEndpoint.value.isNotBlank()
                            ) {
                                // While the test runs, the label becomes a small spinner in the
                                // accent colour plus a progress text. The flag's false state
                                // restores the plain label.
                                if (publisherTestRunning.value) {
                                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp), color = AppAccent)
                                    Spacer(Modifier.width(10.dp))
                                    Text("Publisher wird geprüft …")
                                } else {
                                    Text("Publisher-Server testen")
                                }
                            }

                            Spacer(Modifier.height(18.dp))
                            HorizontalDivider(color = AppBorder.copy(alpha = 0.35f))
                            Spacer(Modifier.height(14.dp))
                            Text("Rezept aus Foto", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "Screenshot oder Foto eines Rezepts auswählen. Die App erkennt den Text lokal und baut daraus einen bearbeitbaren Rezept-Entwurf.",
                                color = AppTextSecondary,
                                fontSize = 12.sp,
                                lineHeight = 17.sp
                            )
                            Spacer(Modifier.height(12.dp))
                            Button(
                                onClick = {
                                    adminImageLauncher.launch(arrayOf("image/*"))
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !adminImportRunning.value,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = AppAccent,
                                    contentColor = Color.White
                                )
                            ) {
                                // Same spinner pattern as the test button, but in white to
                                // contrast with the accent-coloured container.
                                if (adminImportRunning.value) {
                                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp), color = Color.White)
                                    Spacer(Modifier.width(10.dp))
                                    Text("Bild wird gelesen …")
                                } else {
                                    Text("Bild auswählen")
                                }
                            }

                            // This block appears only while a draft exists. The summary line is
                            // built from the draft, for example category "Kuchen" with 5
                            // ingredients and 3 steps gives "Kuchen · 5 Zutaten · 3 Schritte".
                            adminDraft.value?.let { draft ->
                                Spacer(Modifier.height(14.dp))
                                HorizontalDivider(color = AppBorder.copy(alpha = 0.35f))
                                Spacer(Modifier.height(12.dp))
                                Text(draft.title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "${draft.category} · ${draft.ingredients.size} Zutaten · ${draft.steps.size} Schritte",
                                    color = AppTextSecondary,
                                    fontSize = 12.sp
                                )
                                Spacer(Modifier.height(12.dp))
                                // Hands the current draft to the caller's callback. Nothing here
                                // clears the draft afterwards, so the summary stays visible until
                                // the caller changes it.
                                FilledTonalButton(
                                    onClick = { onAdminRecipeDraft(draft) },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text("Bearbeiten & veröffentlichen")
                                }
                            }

                            // Shown only when a preview string exists, and independent of whether
                            // a draft exists. The header line counts toward the 12-line limit, so
                            // at most 11 displayed lines of recognised text fit before the
                            // ellipsis. Wrapped lines count too.
                            adminOcrPreview.value?.let { ocr ->
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    text = "Erkannter Text (Auszug):\n$ocr",
                                    color = AppTextSecondary,
                                    fontSize = 11.sp,
                                    lineHeight = 16.sp,
                                    maxLines = 12,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
    }

}

/**
 * The admin section of the settings. The caller's state comes as getters and setters; each pair is
 * wrapped as a MutableState handle, so SettingsColumnContent reads and writes the caller's state.
 */
@Composable
internal fun AdminSetup(
    settingsStore: AppSettingsStore,
    scope: CoroutineScope,
    adminImageLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    supportPayPalUrl: () -> String,
    supportPayPalUrlUpdate: (String) -> Unit,
    status: () -> String?,
    statusUpdate: (String?) -> Unit,
    adminPublisherEndpoint: () -> String,
    onAdminPublisherEndpointChange: (String) -> Unit,
    adminPublisherToken: () -> String,
    onAdminPublisherTokenChange: (String) -> Unit,
    publisherTestRunning: () -> Boolean,
    onPublisherTestRunningChange: (Boolean) -> Unit,
    adminOcrRunning: () -> Boolean,
    adminDraft: () -> Recipe?,
    onAdminDraftChange: (Recipe?) -> Unit,
    onAdminRecipeDraft: (Recipe) -> Unit,
    adminOcrPreview: () -> String?,
    onAdminOcrPreviewChange: (String?) -> Unit
) {
    SettingsSectionTitle("Admin")
    Card(
        colors = CardDefaults.cardColors(containerColor = AppPanelSurface, contentColor = AppText)
    ) {
        // Creates a fresh SettingsColumnContent on every recomposition. This loses nothing,
        // because it holds only handles and lambdas. with(...) makes it the receiver, so the
        // Card's ColumnScope lambda can call the Content member extension.
        with(
            SettingsColumnContent(
                settingsStore = settingsStore,
                adminScope = scope,
                adminImageLauncher = adminImageLauncher,
                supportPayPalUrl = stateHandle(supportPayPalUrl, supportPayPalUrlUpdate),
                status = stateHandle(status, statusUpdate),
                publisherEndpoint = stateHandle(adminPublisherEndpoint, onAdminPublisherEndpointChange),
                publisherToken = stateHandle(adminPublisherToken, onAdminPublisherTokenChange),
                publisherTestRunning = stateHandle(publisherTestRunning, onPublisherTestRunningChange),
                // Only read here; the screen alone sets it, so the setter does nothing.
                adminImportRunning = stateHandle(adminOcrRunning) { },
                adminDraft = stateHandle(adminDraft, onAdminDraftChange),
                onAdminRecipeDraft = onAdminRecipeDraft,
                adminOcrPreview = stateHandle(adminOcrPreview, onAdminOcrPreviewChange)
            )
        ) { Content() }
    }
}

// A MutableState whose value is read and written through the caller's getter and setter.
private fun <T> stateHandle(read: () -> T, write: (T) -> Unit): MutableState<T> =
    object : MutableState<T> {
        // No backing field: every get calls read() again, and every set forwards to write. A
        // handle therefore always reflects the caller's latest value, and two reads can differ if
        // the caller changed it in between.
        override var value: T
            get() = read()
            set(value) = write(value)

        // Lets the handle be destructured. For example, val (v, set) = handle gives the current
        // value and the caller's setter itself.
        override fun component1(): T = value
        // Returns the caller's write lambda unchanged, so calling it is the same as assigning
        // value.
        override fun component2(): (T) -> Unit = write
    }

// Tests the publisher server, reports its recipe count or the error, then clears the running flag.
private suspend fun checkPublisherServer(
    endpoint: String,
    token: String,
    onStatus: (String) -> Unit,
    onRunning: (Boolean) -> Unit
) {
    // Success and failure come as a Result. On success the count is inserted, for example 42 gives
    // "Publisher-Server erreichbar: 42 Rezepte online.". A failure whose exception has no message
    // falls back to "Unbekannter Fehler".
    PublishedRecipeManager.testConnection(endpoint, token)
        .onSuccess { count -> onStatus("Publisher-Server erreichbar: $count Rezepte online.") }
        .onFailure { error -> onStatus("Publisher-Test fehlgeschlagen: ${error.message ?: "Unbekannter Fehler"}") }
    // Runs after whichever branch reported, so the running flag is cleared after both a successful
    // and a failed test. That re-enables the test button.
    onRunning(false)
}
