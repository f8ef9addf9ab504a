package de.minotra.kochrezepte

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The jobs of the home, category, detail, cooking and editor screens, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class AppJourneyTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule()).around(compose)

    private fun text(value: String, substring: Boolean = false) =
        compose.onNode(hasText(value, substring = substring) and !hasSetTextAction())
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun stored(id: String) = RecipeStore(appContext).load().firstOrNull { it.id == id }
    private fun pastSplash() = compose.mainClock.advanceTimeBy(3_100)
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun search(query: String) = compose.onNode(hasSetTextAction()).performTextReplacement(query)

    @Test
    fun startShowsSplashThenHome() {
        text("LENA & TOM").assertExists()
        pastSplash()
        field("Suchen oder Filtern").assertExists()
        text("Kategorien").assertExists()
        text("Favoriten").assertExists()
    }

    @Test
    fun searchesByTitleAndIngredientAndListsCategories() {
        pastSplash()
        search("bolognese")
        text("Nudeln Bolognese").assertExists()
        search("Gorgonzola")
        text("Gnocchi-Spinat-Auflauf mit Gorgonzola").assertExists()
        text("Nudeln Bolognese").assertDoesNotExist()
        search("")
        openCategory("Reisgerichte")
        text("Gebratener Reis").assertExists()
        back()
        openCategory("Drinks")
        text("In dieser Kategorie gibt es noch keine Rezepte.").assertExists()
    }

    @Test
    fun detailShowsRecipeTogglesFavouriteAndOpensCookingMode() {
        pastSplash()
        search("Bolognese")
        text("Nudeln Bolognese").performClick()
        text("400 g Hackfleisch", substring = true).assertExists()
        text("4. Mit den Nudeln servieren.").performScrollTo().assertExists()
        compose.onNodeWithContentDescription("Favorit umschalten").performClick()
        assertTrue(stored("r02")!!.favorite)

        text("Kochmodus starten").performClick()
        text("Kochmodus").assertExists()
        text("2. Zwiebel und Knoblauch in Öl anschwitzen, Hackfleisch krümelig braten.").assertExists()
        back()
        back()
        search("")
        text("Noch keine Favoriten. Tippe im Rezept auf das Herz.").assertDoesNotExist()

        compose.activityRule.scenario.recreate()
        text("Nudeln Bolognese").assertExists()
    }

    @Test
    fun createsAndEditsARecipeWithSaveDisabledWhileFieldsAreEmpty() {
        pastSplash()
        compose.onNodeWithContentDescription("Neues Rezept").performClick()
        text("Speichern").performScrollTo().assertIsNotEnabled()
        field("Titel").performTextInput("Ofenkartoffeln")
        field("Zutaten (eine Zeile pro Zutat)").performTextInput("1 kg Kartoffeln\nSalz")
        text("Speichern").performScrollTo().assertIsNotEnabled()
        field("Zubereitung (eine Zeile pro Schritt)").performTextInput("Backen.")
        text("Speichern").performScrollTo().assertIsEnabled().performClick()
        text("1 kg Kartoffeln", substring = true).assertExists()
        val created = RecipeStore(appContext).load().single { it.title == "Ofenkartoffeln" }
        assertEquals(listOf("1 kg Kartoffeln", "Salz"), created.ingredients)

        back()
        search("Ofenkartoffeln")
        longPress("Ofenkartoffeln")
        text("Rezept bearbeiten").performClick()
        field("Titel").performTextReplacement("Ofenkartoffeln mit Quark")
        text("Speichern").performScrollTo().performClick()
        assertEquals("Ofenkartoffeln mit Quark", stored(created.id)!!.title)
    }

    @Test
    fun deletesARecipeAfterTheFiveSecondPressAndTheConfirmation() {
        pastSplash()
        search("Cheeseburger")
        longPress("Cheeseburgernudeln")
        text("Rezept löschen").performClick()
        text("Löschen").performClick()
        text("Cheeseburgernudeln").assertDoesNotExist()
        assertNull(stored("r03"))
    }

    @Test
    fun addsARecipePhotoFromTheGalleryAndRemovesIt() {
        val picked = File(appContext.cacheDir, "picked.png").apply {
            writeBytes(appContext.resources.openRawResource(R.drawable.rec_nudelauflauf).readBytes())
        }
        pastSplash()
        search("Milchreis")
        text("Milchreis").performClick()
        text("Foto hinzufügen").performClick()
        text("Aus Galerie wählen").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        compose.waitForIdle()
        val imagePath = stored("r17")!!.imagePath
        assertNotNull(imagePath)
        assertTrue(RecipeImageStorage.fileFor(appContext, imagePath)!!.exists())

        compose.onNodeWithContentDescription("Foto ändern").performClick()
        text("Foto entfernen").performClick()
        assertNull(stored("r17")!!.imagePath)
        assertFalse(RecipeImageStorage.fileFor(appContext, imagePath)!!.exists())
    }

    private fun openCategory(name: String) {
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText(name))
        text(name).performClick()
    }

    private fun longPress(title: String) {
        text(title).performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(5_100)
        // The sheet shows the title too; the card comes first.
        compose.onAllNodes(hasText(title))[0].performTouchInput { up() }
    }
}
