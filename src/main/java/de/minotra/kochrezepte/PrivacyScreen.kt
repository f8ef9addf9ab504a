/*
 * Supplies the privacy policy screen as three separate composable pieces: a title, a back icon and
 * a scrolling body. A scaffold-style host places them into its slots, and the body takes the
 * PaddingValues that such a host hands to its content. The body is one fixed Column of German
 * text: a heading and subtitle, sixteen numbered sections and a closing date line. Each section is
 * drawn by the private PrivacySection wrapper, which forwards to PrivacyInfoSection. Nothing is
 * loaded or computed at runtime, so changing the policy means editing the strings here and nowhere
 * else.
 */
package de.minotra.kochrezepte

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The parts of the privacy policy screen: its title, its back arrow and its scrollable content.
 */
internal object PrivacyScreen {
    /**
     * Kept as a val of composable function type, so every reader of PrivacyScreen.title gets the
     * same lambda instead of a new one per call.
     */
    internal val title: @Composable () -> Unit = { Text("Datenschutz") }

    /**
     * BackNavigationIcon is called here without the callback that the cooking screen passes to it.
     * What a tap on this arrow does is therefore left to that function itself.
     */
    internal val backIcon: @Composable () -> Unit = { BackNavigationIcon() }

    // Scrollable content of the privacy policy screen, laid out inside the scaffold padding
    internal val content: @Composable (PaddingValues) -> Unit = { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The 18 dp padding comes after verticalScroll, so it is inside the scrolling content
            // and moves with the text. The scaffold innerPadding is applied before the scroll, so
            // the scrolling area itself stays clear of the bars.
            Text(
                text = "Datenschutzerklärung",
                color = AppText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            // A small gap ties the subtitle to the heading, keeping it visually apart from the
            // numbered sections.
            Spacer(modifier = Modifier.height(6.dp))

            // The subtitle uses AppTextSecondary at a smaller size so it reads as secondary to the
            // heading.
            Text(
                text = "für die Android-App DD-Kochen",
                color = AppTextSecondary,
                fontSize = 14.sp
            )

            // Section numbers are part of the title strings, not computed. Inserting or removing a
            // section means renumbering every later title by hand. The \n breaks in this text put
            // each contact detail on its own line.
            PrivacySection(
                title = "1. Verantwortlicher",
                text = "Max Beispiel\nBeispielwerk\nMusterstraße 1\n12345 Musterstadt\nDeutschland\nE-Mail: kontakt@beispielwerk.example\nTelefon: 0000 0000000"
            )

            // Section 2 states that nothing leaves the device by default. The later sections list
            // the exceptions, and each of them has to stay consistent with this summary.
            PrivacySection(
                title = "2. Grundsatz",
                text = "DD-Kochen ist eine kostenlose und werbefreie Rezept-App. Es gibt kein Benutzerkonto, kein Werbetracking und keine integrierte Analyse des Nutzerverhaltens. Rezepte, Favoriten und App-Einstellungen werden grundsätzlich lokal auf dem Gerät gespeichert."
            )

            // The promise that recipes stay until deleted matches what the journey tests check: a
            // deleted recipe is gone from RecipeStore, and an edited one is still stored under the
            // same id.
            PrivacySection(
                title = "3. Rezepte, Favoriten und Einstellungen",
                text = "Von dir angelegte oder bearbeitete Rezepte, Favoriten und Einstellungen werden im lokalen App-Speicher deines Geräts gespeichert. Diese Inhalte werden nicht automatisch an Beispielwerk übertragen. Sie bleiben gespeichert, bis du sie löschst, die App-Daten entfernst oder die App deinstallierst."
            )

            // The journey tests exercise both photo sources named here, the gallery picker and the
            // camera. They also show that removing a photo deletes its stored file. The text has
            // to keep describing only these two sources.
            PrivacySection(
                title = "4. Rezeptfotos",
                text = "Wenn du einem Rezept ein Foto hinzufügst, wird dieses zunächst im App-Speicher auf deinem Gerät abgelegt. Die App greift nur auf Bilder zu, die du selbst über Kamera oder Dateiauswahl hinzufügst. Eine Übertragung an Beispielwerk erfolgt nur dann, wenn der geschützte Admin-Publisher ein Rezept ausdrücklich für alle veröffentlicht; in diesem Fall kann das zugehörige Rezeptfoto mit übertragen werden."
            )

            // This text describes when data leaves the device. Keep it in step with what the sync
            // and publishing code actually sends.
            PrivacySection(
                title = "5. Offizielle DD-Kochen-Rezepte und Synchronisierung",
                text = "Ab Version 2.0.0 kann die App offizielle DD-Kochen-Rezepte von beispielwerk.example abrufen. Dafür stellt die App eine Internetverbindung zum Beispielwerk-Server her. Technisch bedingt können dabei insbesondere IP-Adresse, Zeitpunkt des Abrufs und übliche Server-Protokolldaten verarbeitet werden. Private, von dir selbst angelegte Rezepte werden dabei nicht an den Server übertragen. Nur der geschützte Admin-Publisher kann ein Rezept ausdrücklich zur Veröffentlichung an den Beispielwerk-Server senden. Wird dabei ein Rezeptfoto mitveröffentlicht, wird auch dieses Bild auf dem Server gespeichert und an andere DD-Kochen-Nutzer ausgeliefert."
            )

            // This section promises that neither the chosen image nor the recognised text reaches
            // the app's own server. Any change to the import feature that sends either one makes
            // it untrue.
            PrivacySection(
                title = "6. Rezeptimport mit Texterkennung",
                text = "Die versteckte Admin-Funktion kann Text aus einem ausgewählten Rezeptfoto oder Screenshot erkennen. Dafür wird Google ML Kit zur Texterkennung verwendet. Die eigentliche Rezeptbearbeitung erfolgt in der App. Beispielwerk erhält weder das ausgewählte Bild noch den daraus erkannten Rezepttext."
            )

            // Backups are described as manual, with a location the user chooses. An automatic or
            // server-side backup would contradict this section.
            PrivacySection(
                title = "7. Backups",
                text = "Ein Backup wird nur erstellt, wenn du die Funktion ausdrücklich verwendest. Du bestimmst selbst den Speicherort der Backup-Datei. Die App lädt Backups nicht automatisch auf einen Server von Beispielwerk hoch. Beim Wiederherstellen wird ausschließlich die von dir ausgewählte Backup-Datei verarbeitet."
            )

            // The update check described here is the Remote Config read that the notification
            // tests feed with latest_version_code and latest_version_name values.
            PrivacySection(
                title = "8. Firebase Remote Config",
                text = "DD-Kochen nutzt Firebase Remote Config von Google, um Informationen über verfügbare App-Versionen und den zugehörigen Download-Link abzurufen. Dabei können technisch erforderliche Daten wie IP-Adresse, Geräteinformationen und eine Firebase-Installationskennung verarbeitet werden. Zweck ist die Bereitstellung der Update-Prüfung und der technischen Funktionsfähigkeit der App."
            )

            // The stated default and the "Einstellungen" location must match the real notification
            // setting and where it lives in the app.
            PrivacySection(
                title = "9. Firebase Cloud Messaging",
                text = "Für freiwillige Update-Benachrichtigungen nutzt DD-Kochen Firebase Cloud Messaging (FCM) von Google. Hierfür wird eine technische Geräte- bzw. Registrierungskennung verwendet. Benachrichtigungen sind standardmäßig aktiviert, können aber jederzeit in der App unter „Einstellungen“ deaktiviert werden. Auf neueren Android-Versionen entscheidet zusätzlich die Systemberechtigung, ob Benachrichtigungen angezeigt werden dürfen."
            )

            // The text says nothing is sent before the tap. The support button must therefore only
            // open the external page and attach no recipe data to the link.
            PrivacySection(
                title = "10. PayPal-Unterstützung",
                text = "Die App enthält einen freiwilligen Unterstützen-Link zu PayPal. Erst wenn du den entsprechenden Button antippst, wird die externe PayPal-Seite geöffnet. Ab diesem Zeitpunkt gelten die Datenschutzbestimmungen von PayPal. DD-Kochen übermittelt vor dem Öffnen des Links keine Rezeptdaten an PayPal."
            )

            // This covers opening the update download link itself, which is separate from the
            // Remote Config fetch in section 8 that supplies the link.
            PrivacySection(
                title = "11. Externe Download-Links",
                text = "Für App-Updates kann DD-Kochen einen externen Download-Link auf beispielwerk.example öffnen. Beim Aufruf einer Website werden technisch bedingt Verbindungsdaten wie die IP-Adresse an den jeweiligen Webserver übertragen."
            )

            // The section names the Firebase libraries that are in use and rules out Analytics and
            // ad networks. Adding an analytics or advertising dependency makes it untrue.
            PrivacySection(
                title = "12. Keine Werbung und kein Firebase Analytics",
                text = "DD-Kochen enthält derzeit keine Werbenetzwerke und kein Google Analytics for Firebase. In der App sind zwar Firebase Remote Config und Firebase Cloud Messaging für Updates und Benachrichtigungen eingebunden, die Analytics-Bibliothek zur Auswertung des Nutzerverhaltens wird jedoch nicht verwendet."
            )

            // The permission list has to match what the app actually requests: network for sync
            // and updates, notifications for update notices, and no standing access to the whole
            // media library.
            PrivacySection(
                title = "13. Berechtigungen",
                text = "Die App benötigt eine Internetverbindung für die Synchronisierung offizieller DD-Kochen-Rezepte, Firebase-Updatefunktionen und externe Links. Die Benachrichtigungsberechtigung wird für Update-Hinweise verwendet. Für Fotos nutzt die App die von Android bereitgestellte Kamera- bzw. Dateiauswahl; ein dauerhafter Zugriff auf deine gesamte Mediathek ist nicht erforderlich."
            )

            // Retention is split over three places: the device, the publishing server for
            // explicitly published recipes, and Firebase under Google's rules.
            PrivacySection(
                title = "14. Speicherdauer",
                text = "Lokal gespeicherte Rezept- und Bilddaten verbleiben auf deinem Gerät, bis du sie selbst löschst oder die App-Daten entfernst. Vom Admin ausdrücklich veröffentlichte Rezeptdaten und Rezeptbilder verbleiben auf dem Beispielwerk-Server, bis die Veröffentlichung zurückgezogen oder serverseitig gelöscht wird. Für Daten, die im Rahmen von Firebase verarbeitet werden, gelten zusätzlich die jeweiligen Speicher- und Löschregeln von Google."
            )

            // This is the one section with no app feature behind it. It states legal rights and
            // needs no matching change in code.
            PrivacySection(
                title = "15. Deine Rechte",
                text = "Soweit personenbezogene Daten von Beispielwerk verarbeitet werden, hast du im Rahmen der gesetzlichen Voraussetzungen insbesondere Rechte auf Auskunft, Berichtigung, Löschung, Einschränkung der Verarbeitung und Widerspruch. Außerdem besteht ein Beschwerderecht bei einer zuständigen Datenschutzaufsichtsbehörde."
            )

            // This section points users to the "Datenschutz" entry for the current text, so that
            // entry has to keep leading to this screen.
            PrivacySection(
                title = "16. Änderungen dieser Datenschutzerklärung",
                text = "Die Datenschutzerklärung kann angepasst werden, wenn sich Funktionen der App oder eingesetzte Dienste ändern. Die jeweils aktuelle Fassung ist direkt in DD-Kochen unter „Datenschutz“ abrufbar."
            )

            // A larger gap than between sections separates the date line from the last section.
            Spacer(modifier = Modifier.height(18.dp))

            // The date line must be updated whenever any section text changes, so it reflects the
            // current version.
            Text(
                text = "Stand: September 2026",
                color = AppTextSecondary,
                fontSize = 12.sp
            )

            // Extra space at the bottom keeps the date line from sitting flush against the end of
            // the scroll area.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

// One numbered section of the privacy policy, laid out as the Info & Kontakt screen lays out its own.
@Composable
private fun PrivacySection(title: String, text: String) = PrivacyInfoSection(title, text)
