package de.minotra.kochrezepte

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The jobs of the settings, Version & Updates, Info & Kontakt and support screens, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SettingsJourneyTest {
    /**
     * One active published recipe, which the version screen's recipe search must report as one new
     * recipe.
     */
    private val server = startPublisher("""{"published":[{"id":"p1","title":"Linsencurry","category":"Eintöpfe","ingredients":["Linsen"],"steps":["Kochen."],"revision":1}]}""")
    private val compose = appRule()
    // A chosen font, and a favourite with a photo, for the backup.
    private val host = HostRule { context ->
        AppSettingsStore(context).saveBrandFont(AppSettingsStore.FONT_SATISFY)
        // The image is written before the app starts, so the first backup already contains it.
        val image = RecipeImageStorage.writeBackupImage(context, "r01", byteArrayOf(1, 2, 3))
        RecipeStore(context).run { save(load().map { if (it.id == "r01") it.copy(imagePath = image, favorite = true) else it }) }
    }
    /**
     * host is the outer rule, so its data is stored before compose launches the activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @After
    fun stop() {
        server.stop()
        // The remote-config property is process-wide, so it is cleared here to keep it from
        // leaking into later tests.
        System.clearProperty(FirebaseRemoteConfig.CONFIG_PROPERTY)
    }

    /**
     * Every settings test starts past the splash screen with the settings screen open.
     */
    private fun openSettings() = compose.run { pastSplash(); openMenu("Einstellungen") }

    /** Answers the activity's pending document request with a file. */
    private fun answerDocumentRequest(file: File) {
        // The activity has launched a document picker; its intent is answered with a file URI, as
        // if the user had chosen that file.
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Waits for the result to be handled before the caller checks the screen.
        compose.waitForIdle()
    }

    /**
     * Blocks on the future, so the returned state is the current one.
     */
    private fun uniqueWork(name: String) = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(name).get()

    @Test
    fun themeSwitchesToLightAndStaysAfterARestart() {
        openSettings()
        compose.text("Hell").performClick()
        assertEquals("light", AppSettingsStore(appContext).loadThemeMode())
        // Recreating the activity shows that the theme is read back from the store and not only
        // kept in memory.
        compose.activityRule.scenario.recreate()
        compose.openMenu("Einstellungen")
        compose.text("Aktiv: Hell").assertExists()
    }

    @Test
    fun notificationsTurnOffAndOnWithTheWatchWork() {
        // The watch job is already enqueued at start-up while notifications are on by default.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("dd_kochen_notification_watch").single().state)
        openSettings()
        compose.onNode(isToggleable()).performClick()
        assertFalse(AppSettingsStore(appContext).loadNotificationsEnabled())
        // Switching notifications off cancels the unique work.
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork("dd_kochen_notification_watch").single().state)
        compose.onNode(isToggleable()).performClick()
        assertTrue(AppSettingsStore(appContext).loadNotificationsEnabled())
        // Switching them back on enqueues new work; the cancelled entry may still be listed, hence
        // any rather than single.
        assertTrue(uniqueWork("dd_kochen_notification_watch").any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun backupIsWrittenAndRestoredAndABrokenFileChangesNothing() {
        val store = RecipeStore(appContext)
        val backup = File(appContext.cacheDir, "backup.json")
        openSettings()
        compose.scrollTo("Backup erstellen").text("Backup erstellen").performClick()
        answerDocumentRequest(backup)
        compose.scrollTo("Backup wurde gespeichert.").text("Backup wurde gespeichert.").assertExists()

        // After the backup, theme, font and images are all changed, so each value the restore
        // brings back can be told apart from the current one.
        compose.text("Hell").performClick()
        AppSettingsStore(appContext).saveBrandFont(AppSettingsStore.FONT_LORA)
        RecipeImageStorage.clearAll(appContext)
        compose.scrollTo("Backup wiederherstellen").text("Backup wiederherstellen").performClick()
        answerDocumentRequest(backup)
        // 30 is the number of bundled recipes, all present because nothing was deleted.
        compose.scrollTo("Backup wiederhergestellt: 30 Rezepte.").text("Backup wiederhergestellt: 30 Rezepte.").assertExists()
        val settings = AppSettingsStore(appContext)
        // Dark is what the backup held before "Hell" was chosen, and Satisfy is the font the host
        // rule saved.
        assertEquals("dark" to AppSettingsStore.FONT_SATISFY, settings.loadThemeMode() to settings.loadBrandFont())
        val restored = store.load()
        val restoredR01 = restored.single { it.id == "r01" }
        assertTrue(restoredR01.favorite)
        // The image file was deleted above, so these bytes can only come from the backup.
        assertTrue(RecipeImageStorage.fileFor(appContext, restoredR01.imagePath)!!.readBytes().contentEquals(byteArrayOf(1, 2, 3)))

        // An entry with an id but no other fields, which the restore must reject.
        val broken = File(appContext.cacheDir, "broken.json").apply { writeText("""{"recipes": [{"id": "x"}]}""") }
        compose.scrollTo("Backup wiederherstellen").text("Backup wiederherstellen").performClick()
        answerDocumentRequest(broken)
        compose.scrollTo("Wiederherstellung fehlgeschlagen: ").text("Wiederherstellung fehlgeschlagen", substring = true).assertExists()
        // The failed restore leaves the stored recipes and the image file unchanged.
        assertEquals(restored, store.load())
        assertTrue(RecipeImageStorage.fileFor(appContext, restoredR01.imagePath)!!.exists())
    }

    @Test
    fun adminSectionOpensAfterThreeTapsAndTestsThePublisher() {
        openSettings()
        // Tapping the screen title three times unlocks the admin section.
        repeat(3) { compose.text("Einstellungen").performClick() }
        // The screen must scroll first, because the admin fields lie below the visible area of a
        // 900dp-high screen.
        compose.scrollTo("PayPal-Link speichern").field("PayPal-Link").performTextReplacement("https://paypal.example/spende")
        compose.text("PayPal-Link speichern").performClick()
        assertEquals("https://paypal.example/spende", AppSettingsStore(appContext).loadSupportPayPalUrl())

        compose.scrollTo("Publisher-Server testen").field("Publisher-Server URL").performTextReplacement(server.endpoint())
        compose.field("Publisher-Token (Admin)").performTextReplacement(TOKEN)
        compose.text("Publisher-Server-Vorgaben speichern").performClick()
        // Saving endpoint and token together counts as a configured publisher.
        assertTrue(AppSettingsStore(appContext).isPublisherConfigured())
        compose.text("Publisher-Server testen").performClick()
        compose.waitForText("Publisher-Server erreichbar: 1 Rezepte online.")

        compose.field("Publisher-Token (Admin)").performTextReplacement("falsch")
        compose.text("Publisher-Server testen").performClick()
        // With a wrong token, the server's error is shown as the test result.
        compose.waitForText("Publisher-Test fehlgeschlagen: Token fehlt oder ist falsch.")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recipeFromPhotoGivesADraftThatOpensInTheEditor() {
        val photo = File(appContext.cacheDir, "rezept.png")
        // The canvas draws real pixels only because the test runs in native graphics mode, and
        // text recognition needs those pixels to read a recipe from the photo.
        val bitmap = Bitmap.createBitmap(900, 520, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            val paint = Paint().apply { color = Color.BLACK; textSize = 38f; isAntiAlias = true }
            listOf("Kartoffelsuppe", "Zutaten", "500 g Kartoffeln", "1 l Brühe", "Zubereitung", "1. Kartoffeln schälen.", "2. In Brühe kochen.")
                .forEachIndexed { index, line -> drawText(line, 40f, 60f + index * 66f, paint) }
        }
        // Written as PNG at full quality, so compression does not blur the text.
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        openSettings()
        repeat(3) { compose.text("Einstellungen").performClick() }
        compose.scrollTo("Bild auswählen").text("Bild auswählen").performClick()
        answerDocumentRequest(photo)
        // Recognition can be slow, so this waits up to thirty seconds for the draft.
        compose.waitForText("Bearbeiten & veröffentlichen", 30_000)
        // The summary proves that the photo was parsed into 2 ingredients and 2 steps with an
        // inferred category.
        compose.scrollTo("Kartoffelgerichte · 2 Zutaten · 2 Schritte")
        compose.text("Bearbeiten & veröffentlichen").performClick()
        compose.text("Neues Rezept").assertExists()
        compose.field("Titel").assert(hasText("Kartoffelsuppe"))
    }

    @Test
    fun versionScreenSearchesRecipesAndChecksForUpdates() {
        val config = File(appContext.cacheDir, "remote.json")
        // Points Remote Config at a local file that the test rewrites between update checks.
        System.setProperty(FirebaseRemoteConfig.CONFIG_PROPERTY, config.path)
        AppSettingsStore(appContext).savePublisherEndpoint(server.endpoint())
        compose.pastSplash()
        compose.openMenu("Version & Updates")
        compose.text("Versionscode 68").assertExists()
        compose.text("Nach Rezepten suchen").performClick()
        compose.await { RecipeStore(appContext).load().any { it.id == "p1" } }
        // The toast counts the one published recipe as new, with nothing changed or removed.
        assertEquals("Rezepte aktualisiert: 1 neu, 0 geändert, 0 entfernt.", ShadowToast.getTextOfLatestToast())

        // A latest code of 70 is above the 68 the screen shows, so an update is offered along with
        // the name and the download link.
        config.writeText("""{"latest_version_code": 70, "latest_version_name": "2.2.0", "update_url": "https://example.org/app.apk"}""")
        compose.text("Nach Updates suchen").performClick()
        compose.text("Version 2.2.0").assertExists()
        compose.text("Herunterladen").performClick()
        // Tapping the download button opens the configured URL in another app.
        assertEquals(Uri.parse("https://example.org/app.apk"), shadowOf(compose.activity).nextStartedActivity.data)

        // A latest code equal to the installed one counts as up to date, so no update is offered
        // and only a toast appears.
        config.writeText("""{"latest_version_code": 68, "latest_version_name": "2.1.3"}""")
        compose.text("Nach Updates suchen").performClick()
        compose.waitForIdle()
        assertEquals("Du nutzt bereits die aktuelle Version.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun infoCardsOpenAndTheMailAndSupportLinksStart() {
        compose.pastSplash()
        compose.openMenu("Info & Kontakt")
        compose.text("Impressum").performClick()
        compose.text("Datenschutz").performClick()
        compose.text("2. Lokale Speicherung").assertExists()
        compose.text("Feedback / Bugs senden").performClick()
        compose.text("Mail schreiben").performClick()
        val mail = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The feedback button opens a mail intent addressed to the contact address.
        assertTrue(mail.data.toString().startsWith("mailto:kontakt@mail.example"))

        compose.back()
        compose.openMenu("Projekt unterstützen")
        compose.text("Projekt per PayPal unterstützen").performClick()
        // With nothing stored, the support button opens the default donation link.
        assertEquals(Uri.parse(AppSettingsStore.DEFAULT_SUPPORT_PAYPAL_URL), shadowOf(compose.activity).nextStartedActivity.data)

        compose.back()
        // An empty link counts as not set: the button is disabled and a notice is shown instead.
        AppSettingsStore(appContext).saveSupportPayPalUrl("")
        compose.openMenu("Projekt unterstützen")
        compose.text("Projekt per PayPal unterstützen").assertIsNotEnabled()
        compose.text("Der Spenden-Link wurde noch nicht hinterlegt.").assertExists()
        assertNotNull(compose.text("DD-Kochen ist kostenlos und ohne Werbung."))
    }
}
