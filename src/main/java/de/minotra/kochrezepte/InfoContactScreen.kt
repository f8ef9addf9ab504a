/*
 * Renders an info and contact page as a scrollable list of three collapsible cards: feedback,
 * imprint and privacy. Each card's open state is held in its own rememberSaveable flag inside
 * InfoContactScreen. ExpandableInfoCard flips that flag through onToggle and composes its body
 * only while the card is expanded. The privacy body is assembled from InfoTextSection and
 * PrivacyInfoSection, which place headings, spacers and text directly into the card's column. The
 * feedback card's button starts a mail intent through a local helper, and both the system back
 * gesture and the top-bar arrow call onBack.
 */
package de.minotra.kochrezepte

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are marked experimental in
 * Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoContactScreen(onBack: () -> Unit) {
    // Intercepting system back hands navigation to the caller through the same onBack the arrow
    // uses, instead of letting the default back behaviour run.
    BackHandler(onBack = onBack)

    // The context is read during composition and captured by openMail, which needs it later for
    // startActivity.
    val context = LocalContext.current
    // One value feeds both the address shown in the feedback card and the mailto URI, so the two
    // stay identical.
    val feedbackMail = "kontakt@mail.example"

    // rememberSaveable keeps each flag across configuration changes. All three start collapsed and
    // toggle independently, so several cards can be open at once.
    var showFeedback by rememberSaveable { mutableStateOf(false) }
    var showImprint by rememberSaveable { mutableStateOf(false) }
    var showPrivacy by rememberSaveable { mutableStateOf(false) }

    // Builds a mailto URI with subject and body query parameters. Uri.encode percent-encodes
    // spaces, newlines and non-ASCII characters such as the dash, so the query stays a valid URI.
    fun openMail() {
        val uri = Uri.parse("mailto:$feedbackMail?subject=${Uri.encode("DD-Kochen – Feedback / Bug / Idee")}&body=${Uri.encode("Hallo Max,\n\nich habe folgendes Feedback zu DD-Kochen:\n")}")

        // Fails silently when no mail app can handle the intent
        runCatching {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme.
            // If no app does, startActivity throws, and the surrounding runCatching discards that
            // exception.
            context.startActivity(
                Intent(Intent.ACTION_SENDTO, uri)
            )
        }
    }

    // The scaffold and the app bar are both transparent, so whatever is drawn behind this screen
    // shows through. paddingValues keeps the list below the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The content description gives screen readers a label for the icon-only
                        // back button.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Zurück"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = AppText,
                    titleContentColor = AppText
                )
            )
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each card is a separate lazy item, so spacedBy places 12 dp between cards and not
            // inside them.
            item {
                // onToggle negates the saved flag. The resulting recomposition passes the new
                // value back in as expanded.
                ExpandableInfoCard(
                    title = "Feedback / Bugs senden",
                    expanded = showFeedback,
                    onToggle = { showFeedback = !showFeedback }
                ) {
                    Text(
                        text = "Du findest einen Fehler oder hast ein Anliegen? Schick eine kurze E-Mail an:",
                        color = AppTextSecondary,
                        lineHeight = 20.sp
                    )
                    // Spacer heights give fixed vertical gaps. Here that means 12 dp above the
                    // address and 14 dp above the button.
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = feedbackMail,
                        color = AppAccent,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    Spacer(Modifier.height(14.dp))
                    // The button handles its own click, so tapping it opens the mail intent
                    // without also firing the card's clickable toggle.
                    Button(onClick = { openMail() }) {
                        Text("Mail schreiben")
                    }
                }
            }

            item {
                ExpandableInfoCard(
                    title = "Impressum",
                    expanded = showImprint,
                    onToggle = { showImprint = !showImprint }
                ) {
                    // appImprintText is the file-level constant defined at the end of this file.
                    Text(
                        text = appImprintText,
                        color = AppTextSecondary,
                        lineHeight = 20.sp
                    )
                }
            }

            item {
                ExpandableInfoCard(
                    title = "Datenschutz",
                    expanded = showPrivacy,
                    onToggle = { showPrivacy = !showPrivacy }
                ) {
                    // The first section uses InfoTextSection plus its own Text, which gives the
                    // same spacing and styling that PrivacyInfoSection produces from its title and
                    // body.
                    InfoTextSection("1. Grundsatz")
                    Text(
                        text = "DD-Kochen ist eine lokale Rezept- und Kochverwaltungs-App. Es gibt keine Registrierung und keinen Login.",
                        color = AppTextSecondary,
                        lineHeight = 20.sp
                    )

                    // Each call adds 14 dp, a bold heading, 7 dp and then the body text, so the
                    // sections stack evenly inside the card's column.
                    PrivacyInfoSection(
                        title = "2. Lokale Speicherung",
                        body = "Rezepte, Bilder, Zutaten und Schritte werden nur lokal auf deinem Gerät gespeichert. Die Inhalte werden nicht an Server übertragen."
                    )

                    PrivacyInfoSection(
                        title = "3. Kamera, Galerie und Bilder",
                        body = "Wenn du ein Foto auswählst, aufnimmst oder Videos hochlädst, werden diese Dateien in einem lokalen App-Ordner gespeichert. Die Bildauswahl funktioniert nur nach deiner Auswahl."
                    )

                    PrivacyInfoSection(
                        title = "4. Internetverbindung",
                        body = "Die App benötigt kein ständiges Internet für die normale Rezeptverwaltung. Internet wird nur verwendet, um eine Feedback-Mail über dein Mailprogramm zu öffnen."
                    )

                    PrivacyInfoSection(
                        title = "5. Backup",
                        body = "Beim Backup schreibst du die Daten in eine Datei, die du selbst auswählst, zum Beispiel auf ein externes Speichermedium wie eine Micro SD Karte. Diese Datei liegt außerhalb des App-Ordners und bleibt auch nach einer Deinstallation vorhanden. Beim Import wird die Datei ausgewählt und die Inhalte in die App eingelesen."
                    )

                    PrivacyInfoSection(
                        title = "6. Video-Export",
                        body = "Videos werden zunächst lokal in der App erstellt. Mit „Im Standard-Player öffnen“ oder „Video teilen“ kannst du sie in externen Apps verwenden. Nach dem Rückkehr aus einer externen App wird nur ausgewählter Video-Inhalt privater App-Daten gelöscht."
                    )

                    PrivacyInfoSection(
                        title = "7. Drittanbieter",
                        body = "Es werden keine Analytics-, Tracking-, Werbe- oder Cloud-Dienste verwendet."
                    )

                    PrivacyInfoSection(
                        title = "8. Verantwortliche Stelle",
                        body = "Beispiel-Webworks Max Mustermann\nPostfach 0000\n00000 Musterstadt"
                    )

                    // This last section carries no number in its title, unlike the preceding ones.
                    PrivacyInfoSection(
                        title = "Kontakt für Datenschutz und Support",
                        body = "kontakt@mail.example"
                    )

                }
            }
        }
    }
}

/**
 * Lays out a bordered, rounded card whose entire surface toggles expansion, including while it is
 * expanded, so tapping body text collapses it too. The trailing arrow glyph reflects the expanded
 * flag. content runs with a ColumnScope receiver, so the caller's elements stack vertically under
 * the header.
 */
@Composable
private fun ExpandableInfoCard(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = AppPanelSurface,
            contentColor = AppText
        ),
        border = BorderStroke(1.dp, AppBorder.copy(alpha = 0.35f))
    ) {
        // The inner column supplies the 18 dp padding, keeping the click area and border on the
        // full card.
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all the width the arrow leaves free, pinning the
                // arrow to the right edge and letting long titles wrap.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = AppText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (expanded) "▲" else "▼",
                    color = AppTextSecondary,
                    fontSize = 14.sp
                )
            }

            // When collapsed, content is not composed at all, rather than merely hidden. Toggling
            // swaps the body in and out with no animation.
            if (expanded) {
                Spacer(Modifier.height(14.dp))
                content()
            }
        }
    }
}

/**
 * Emits only a heading with 14 dp above and 7 dp below, styled exactly like PrivacyInfoSection's
 * heading. The caller supplies the body itself.
 */
@Composable
private fun InfoTextSection(title: String) {
    Spacer(Modifier.height(14.dp))
    Text(
        text = title,
        color = AppText,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(7.dp))
}

/**
 * Declared internal, so other files in the module can reuse it. It has no layout wrapper of its
 * own, so its spacers and texts land directly in whatever column calls it.
 */
@Composable
internal fun PrivacyInfoSection(
    title: String,
    body: String
) {
    Spacer(Modifier.height(14.dp))
    Text(
        text = title,
        color = AppText,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(7.dp))
    // The 20 sp line height matches the other secondary body texts on this screen, keeping the
    // paragraphs visually consistent.
    Text(
        text = body,
        color = AppTextSecondary,
        lineHeight = 20.sp
    )
}

// Text of the "Impressum" card: the responsible party as the privacy policy names it
// (section "1. Verantwortlicher").
private const val appImprintText =
    "Max Beispiel\nBeispielwerk\nMusterstraße 1\n12345 Musterstadt\nDeutschland\nE-Mail: kontakt@beispielwerk.example\nTelefon: 0000 0000000"
