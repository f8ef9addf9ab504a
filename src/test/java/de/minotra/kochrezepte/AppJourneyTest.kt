/*
 * Robolectric tests that drive the real app through its Compose UI on a 400 by 900 dp screen. They
 * check both what is shown and what RecipeStore has persisted. Each test moves past the splash on
 * the virtual clock and uses the JourneyHelpers extensions for text, fields and back presses. A
 * second class renders RecipeDetailScreen on a bare ComponentActivity to test state restoration
 * around the camera. The ids checked directly, r02, r03 and r17, belong to the recipes each test
 * opens by title.
 */
package de.minotra.kochrezepte

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The jobs of the home, category, detail, cooking and editor screens, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class AppJourneyTest {
    private val compose = appRule()
    /**
     * HostRule is the outer rule. Its setup therefore runs before the compose rule launches
     * MainActivity, and its teardown runs after the activity is gone.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule()).around(compose)

    /**
     * Reads storage directly instead of the UI, so assertions check what was actually persisted.
     * It returns null when no recipe has that id.
     */
    private fun stored(id: String) = RecipeStore(appContext).load().firstOrNull { it.id == id }
    /**
     * onNode expects exactly one editable node on screen, which on the home screen is the search
     * field. The text is replaced rather than appended, so a later search("") clears the query.
     */
    private fun search(query: String) = compose.onNode(hasSetTextAction()).performTextReplacement(query)

    @Test
    fun startShowsSplashThenHome() {
        compose.text("LENA & TOM").assertExists()
        compose.pastSplash()
        compose.field("Suchen oder Filtern").assertExists()
        compose.text("Kategorien").assertExists()
        compose.text("Favoriten").assertExists()
    }

    @Test
    fun searchesByTitleAndIngredientAndListsCategories() {
        compose.pastSplash()
        search("bolognese")
        compose.text("Nudeln Bolognese").assertExists()
        search("Gorgonzola")
        compose.text("Gnocchi-Spinat-Auflauf mit Gorgonzola").assertExists()
        compose.text("Nudeln Bolognese").assertDoesNotExist()
        search("")
        openCategory("Reisgerichte")
        compose.text("Gebratener Reis").assertExists()
        compose.back()
        openCategory("Drinks")
        compose.text("In dieser Kategorie gibt es noch keine Rezepte.").assertExists()
    }

    @Test
    fun detailShowsRecipeTogglesFavouriteAndOpensCookingMode() {
        compose.pastSplash()
        search("Bolognese")
        // Lifting the finger after a drag over the card opens nothing.
        compose.text("Nudeln Bolognese").performTouchInput { down(center); moveBy(Offset(0f, -60.dp.toPx())); up() }
        compose.text("Kochmodus starten").assertDoesNotExist()
        compose.text("Nudeln Bolognese").performClick()
        compose.text("400 g Hackfleisch", substring = true).assertExists()
        compose.text("4. Mit den Nudeln servieren.").performScrollTo().assertExists()
        compose.onNodeWithContentDescription("Favorit umschalten").performClick()
        // The favourite toggle must write through to storage at once, not only change what the
        // screen shows.
        assertTrue(stored("r02")!!.favorite)

        compose.text("Kochmodus starten").performClick()
        compose.text("Kochmodus").assertExists()
        compose.text("2. Zwiebel und Knoblauch in Öl anschwitzen, Hackfleisch krümelig braten.").assertExists()
        compose.back()
        compose.back()
        search("")
        // With the query cleared, the home screen lists its favourites again. The empty-favourites
        // hint must be absent because Bolognese is now a favourite.
        compose.text("Noch keine Favoriten. Tippe im Rezept auf das Herz.").assertDoesNotExist()

        // After the activity is recreated the favourite must still be listed, so it has to come
        // back from storage.
        compose.activityRule.scenario.recreate()
        compose.text("Nudeln Bolognese").assertExists()
    }

    @Test
    fun createsAndEditsARecipeWithSaveDisabledWhileFieldsAreEmpty() {
        compose.pastSplash()
        compose.onNodeWithContentDescription("Neues Rezept").performClick()
        // Save stays disabled until title, ingredients and steps are all filled. The second check,
        // made after the ingredients are typed, shows that the steps field is required too.
        compose.text("Speichern").performScrollTo().assertIsNotEnabled()
        compose.field("Titel").performTextInput("Ofenkartoffeln")
        compose.field("Zutaten (eine Zeile pro Zutat)").performTextInput("1 kg Kartoffeln\nSalz")
        compose.text("Speichern").performScrollTo().assertIsNotEnabled()
        compose.field("Zubereitung (eine Zeile pro Schritt)").performTextInput("Backen.")
        compose.text("Speichern").performScrollTo().assertIsEnabled().performClick()
        compose.text("1 kg Kartoffeln", substring = true).assertExists()
        val created = RecipeStore(appContext).load().single { it.title == "Ofenkartoffeln" }
        // Ingredients are split one per line, so the two-line input becomes a two-element list.
        assertEquals(listOf("1 kg Kartoffeln", "Salz"), created.ingredients)

        compose.back()
        search("Ofenkartoffeln")
        longPress("Ofenkartoffeln")
        compose.text("Rezept bearbeiten").performClick()
        compose.field("Titel").performTextReplacement("Ofenkartoffeln mit Quark")
        compose.text("Speichern").performScrollTo().performClick()
        // The edit keeps the recipe's id, so the changed title is found under the id created
        // above.
        assertEquals("Ofenkartoffeln mit Quark", stored(created.id)!!.title)
    }

    @Test
    fun deletesARecipeAfterTheFiveSecondPressAndTheConfirmation() {
        compose.pastSplash()
        search("Cheeseburger")
        longPress("Cheeseburgernudeln")
        compose.text("Rezept löschen").performClick()
        compose.text("Löschen").performClick()
        compose.text("Cheeseburgernudeln").assertDoesNotExist()
        assertNull(stored("r03"))
    }

    @Test
    fun addsARecipePhotoFromTheGalleryAndRemovesIt() {
        val picked = File(appContext.cacheDir, "picked.png").apply {
            writeBytes(appContext.resources.openRawResource(R.drawable.rec_nudelauflauf).readBytes())
        }
        compose.pastSplash()
        search("Milchreis")
        compose.text("Milchreis").performClick()
        compose.text("Foto hinzufügen").performClick()
        compose.text("Aus Galerie wählen").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        // The gallery result comes back through the shadow activity as a file Uri. The app must
        // then keep its own copy, which fileFor resolves from the saved imagePath.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        compose.waitForIdle()
        val imagePath = stored("r17")!!.imagePath
        assertNotNull(imagePath)
        assertTrue(RecipeImageStorage.fileFor(appContext, imagePath)!!.exists())

        compose.onNodeWithContentDescription("Foto ändern").performClick()
        compose.text("Foto entfernen").performClick()
        assertNull(stored("r17")!!.imagePath)
        // Removing the photo both clears imagePath and deletes the stored file. The path is taken
        // from before the removal so the file can still be looked up.
        assertFalse(RecipeImageStorage.fileFor(appContext, imagePath)!!.exists())
    }

    private fun openCategory(name: String) {
        // The categories sit in the one horizontally scrolling row, found by its horizontal scroll
        // range. A category must be scrolled into view before a click can reach it.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText(name))
        compose.text(name).performClick()
    }

    private fun longPress(title: String) {
        compose.text(title).performTouchInput { down(center) }
        // A finger held still jitters a little, which leaves the five seconds running (one of
        // them passes in real time, which the detector counts in).
        Thread.sleep(1_000)
        compose.text(title).performTouchInput { moveBy(Offset(1f, 1f)) }
        // Worked out: 1,000 ms of real time plus 4,500 ms on the virtual clock gives 5.5 s, just
        // past the five-second hold.
        compose.mainClock.advanceTimeBy(4_500)
        // The sheet shows the title too; the card comes first.
        compose.onAllNodes(hasText(title))[0].performTouchInput { up() }
    }
}

/** The detail screen alone, saved and restored as a recreation does while the camera app is open. */
@RunWith(RobolectricTestRunner::class)
class DetailScreenRestoreTest {
    private val screen = createAndroidComposeRule<ComponentActivity>()
    /**
     * createAndroidComposeRule<ComponentActivity> needs that activity registered with the package
     * manager, and the host hook adds it if it is absent.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule {
        shadowOf(it.packageManager).addActivityIfNotPresent(ComponentName(it, ComponentActivity::class.java))
    }).around(screen)

    @Test
    fun keepsACameraPhotoWhenTheScreenIsRestoredWhileTheCameraIsOpen() {
        val authority = "${appContext.packageName}.fileprovider"
        // Registers the app's FileProvider under its authority, so the camera output Uri that the
        // detail screen creates can be opened for writing below.
        Robolectric.buildContentProvider(FileProvider::class.java).create(appContext.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)!!)
        val restoration = StateRestorationTester(screen)
        var imagePath: String? = null
        restoration.setContent {
            // Only the last callback is used. It captures the imagePath that the screen reports
            // after storing the photo.
            RecipeDetailScreen(Recipe("x", "Milchreis", "Desserts", listOf("Reis"), listOf("Kochen.")), {}, {}, {}, { imagePath = it })
        }
        screen.onNodeWithText("Foto hinzufügen").performClick()
        screen.onNodeWithText("Foto aufnehmen").performClick()
        val activity = shadowOf(screen.activity)
        val request = activity.nextStartedActivityForResult
        // The restore happens between starting the camera and receiving its result, as it does
        // when the system recreates the activity in the meantime. The screen must still know where
        // the photo is being written.
        restoration.emulateSavedInstanceStateRestore()
        @Suppress("DEPRECATION") val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Plays the camera's part. It writes image bytes to the EXTRA_OUTPUT Uri and then returns
        // an empty result Intent, because a camera delivers its photo at that Uri rather than in
        // the result.
        appContext.contentResolver.openOutputStream(output)!!.use {
            it.write(appContext.resources.openRawResource(R.drawable.rec_nudelauflauf).readBytes())
        }
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent())
        screen.waitForIdle()
        assertTrue(RecipeImageStorage.fileFor(appContext, imagePath!!)!!.exists())
        // The recipe_camera cache directory must be empty afterwards, which shows the temporary
        // capture file is removed once the photo is stored.
        assertEquals(emptyList<String>(), File(appContext.cacheDir, "recipe_camera").list()!!.toList())
    }
}
