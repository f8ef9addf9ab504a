/*
 * Checks the storage and parsing rules below the UI. RecipeStore seeds the bundled samples,
 * restores missing ones and corrects misspelt categories. AdminRecipeParser turns free text into a
 * recipe. BackupManager round-trips recipes, images and settings, and on bad input it throws
 * without touching stored images. PublishedRecipeManager's content hash ignores whitespace and
 * non-content fields, and actionUrl adds the action parameter to an endpoint.
 */
package de.minotra.kochrezepte

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The bundled recipes; a fresh store must load exactly these.
     */
    private val samples = SampleRecipes.all

    /**
     * A user recipe with an id outside the bundled range, so the store's bundled-recipe rules
     * never apply to it.
     */
    private fun own(id: String, category: String = "Drinks") =
        Recipe(id, "Eigenes $id", category, listOf("1 l Wasser"), listOf("Kochen"))

    @Test
    fun storeSeedsSamplesMergesMissingBundledRecipesButNotDeletedOnesAndFixesCategories() {
        val store = RecipeStore(appContext)
        // With nothing saved yet, load returns the bundled samples unchanged.
        assertEquals(samples, store.load())
        // Thirty distinct ids; the later id arithmetic relies on them being unique.
        assertEquals(30, samples.map { it.id }.toSet().size)

        // A seeded store counts as migrated: bundled recipes missing later come back unless deleted.
        store.save(samples.take(5) + own("u1", "Airfreyer") + own("u2", "Aufläufte"))
        // Only an explicit deletion mark keeps a bundled recipe away; r01 to r05 are saved and the
        // rest are merely missing.
        store.markBundledRecipeDeleted("r07")
        // Loading twice shows that the merge and the category fix are stable and do not pile up.
        repeat(2) {
            val loaded = store.load()
            assertEquals(samples.map { it.id } - "r07" + "u1" + "u2", loaded.map { it.id }.sorted())
            // The misspelt categories "Airfreyer" and "Aufläufte" come back corrected.
            assertEquals(listOf("Airfryer", "Aufläufe"), loaded.filter { it.id.startsWith("u") }.map { it.category })
        }
    }

    @Test
    fun legacyStoreMarksMissingLegacyIdsDeletedOnlyOnce() {
        val store = RecipeStore(appContext)
        store.save(samples.take(5) + own("u1"))
        // Saving without seeding first is treated as a legacy store: the bundled ids it lacks are
        // marked deleted, so only the five saved samples return.
        assertEquals(listOf("r01", "r02", "r03", "r04", "r05", "u1"), store.load().map { it.id })

        store.save(listOf(samples[0], own("u1")))
        // r02 to r05 were present when the legacy marking ran, so dropping them later does not
        // mark them deleted; they come back, appended after the saved recipes.
        assertEquals(listOf("r01", "u1", "r02", "r03", "r04", "r05"), store.load().map { it.id })
    }

    @Test
    fun parserSplitsHeadedTextIntoIngredientsAndNumberedSteps() {
        val recipe = AdminRecipeParser.parse(
            """
            Spaghetti    Carbonara
            Zutaten für 2 Personen
            200 g Spaghetti
            2 Eier
            Zubereitung
            1. Wasser   kochen.
            2) Nudeln garen.
            Schritt 3: Servieren.
            """.trimIndent()
        )
        // Runs of spaces inside a line collapse to one.
        assertEquals("Spaghetti Carbonara", recipe.title)
        // "Zutaten für 2 Personen" counts as the ingredient header, and "Zubereitung" ends the
        // ingredient list.
        assertEquals(listOf("200 g Spaghetti", "2 Eier"), recipe.ingredients)
        // The prefixes "1.", "2)" and "Schritt 3:" are all stripped from the steps.
        assertEquals(listOf("Wasser kochen.", "Nudeln garen.", "Servieren."), recipe.steps)
        assertEquals("Nudelgerichte", recipe.category)
        // Plain text yields no cooking steps, and the field stays null rather than an empty list.
        assertNull(recipe.cookingSteps)
    }

    @Test
    fun parserTellsIngredientsFromStepsWithoutHeadersAndInfersCategory() {
        // Without headers, lines that start with a quantity are ingredients and the sentence after
        // them is a step; the word "Nudelauflauf" leads to the category Aufläufe.
        val casserole = AdminRecipeParser.parse("Nudelauflauf\n300 g Nudeln\n200 ml Sahne\nAlles in eine Form geben und backen.")
        assertEquals(listOf("300 g Nudeln", "200 ml Sahne"), casserole.ingredients)
        assertEquals(listOf("Alles in eine Form geben und backen."), casserole.steps)
        assertEquals("Aufläufe", casserole.category)

        val sentences = listOf(
            "Die Erdbeeren waschen, putzen und halbieren, damit sie sich später leichter mixen lassen.",
            "Dann die Erdbeeren mit der kalten Milch in einen Mixer geben und alles fein pürieren.",
            "Sofort in Gläser füllen und servieren.",
        )
        // All three sentences are joined into one line after the header, so the parser must split
        // the steps at sentence ends.
        val drink = AdminRecipeParser.parse("Erdbeer-Smoothie\n250 g Erdbeeren\n200 ml Milch\nZubereitung\n" + sentences.joinToString(" "))
        assertEquals("Erdbeer-Smoothie", drink.title)
        assertEquals(listOf("250 g Erdbeeren", "200 ml Milch"), drink.ingredients)
        assertEquals(sentences, drink.steps)
        assertEquals("Drinks", drink.category)

        // Blank input still produces a recipe, with a fixed placeholder title.
        assertEquals("Neues Rezept aus Foto", AdminRecipeParser.parse(" \n ").title)
    }

    @Test
    fun backupRoundTripRestoresRecipesImageThemeAndFont() {
        // Includes negative and zero bytes so the image must survive the backup as binary.
        val bytes = byteArrayOf(1, 2, 3, -1, 0, 42)
        val recipes = listOf(
            own("u1").copy(
                cookingSteps = listOf("Herd an", "Topf drauf"), favorite = true,
                imagePath = RecipeImageStorage.writeBackupImage(appContext, "u1", bytes),
            ),
            own("u2").copy(cookingSteps = emptyList()),
            samples[1],
        )
        val backup = BackupManager.createBackup(appContext, recipes, AppSettingsStore.THEME_LIGHT, AppSettingsStore.FONT_SATISFY)
        // Deleting every image file after the backup means the restore must write the image back
        // from the backup text.
        RecipeImageStorage.clearAll(appContext)

        val restored = BackupManager.restoreBackup(appContext, backup)
        // Equality covers cookingSteps too, so an empty list and a null must each come back
        // unchanged.
        assertEquals(recipes, restored.recipes)
        assertArrayEquals(bytes, RecipeImageStorage.fileFor(appContext, restored.recipes[0].imagePath)!!.readBytes())
        assertEquals(AppSettingsStore.THEME_LIGHT to AppSettingsStore.FONT_SATISFY, restored.themeMode to restored.brandFont)
    }

    @Test
    fun malformedBackupThrowsAndDeletesNoExistingImage() {
        val path = RecipeImageStorage.writeBackupImage(appContext, "u1", byteArrayOf(7))
        val image = RecipeImageStorage.fileFor(appContext, path)!!
        val good = JSONObject(BackupManager.createBackup(appContext, listOf(own("u1").copy(imagePath = path)), "dark", "lora"))
            .getJSONArray("recipes").getJSONObject(0)
        // Two broken entries after a valid one: one without steps, one with an image string that
        // is not valid Base64.
        listOf(
            JSONObject(good.toString()).put("id", "u2").apply { remove("steps") },
            JSONObject(good.toString()).put("id", "u2").put("imageBase64", "=abc"),
        ).forEach { bad ->
            val raw = JSONObject().put("recipes", JSONArray().put(good).put(bad)).toString()
            // Either fault makes the whole restore fail, even though the first entry is valid.
            assertThrows(Exception::class.java) { BackupManager.restoreBackup(appContext, raw) }
            assertTrue(image.exists())
            // The existing image file survives with its content intact.
            assertArrayEquals(byteArrayOf(7), image.readBytes())
        }
    }

    @Test
    fun contentHashCoversTrimmedContentOnlyAndActionUrlAppendsAction() {
        val hash = PublishedRecipeManager::contentHash
        val base = Recipe("x1", "Titel", "Drinks", listOf("a", "b"), listOf("s1"), listOf("c1"))
        val sameContent = base.copy(
            title = " Titel ", category = "Drinks ", ingredients = listOf(" a", "b "), steps = listOf("s1 "),
            cookingSteps = listOf(" c1"), favorite = true, imagePath = "recipe_images/x1.jpg",
        )
        // Surrounding whitespace, favorite and imagePath do not change the hash.
        assertEquals(hash(base), hash(sameContent))
        val changed = listOf(
            base.copy(id = "x2"), base.copy(title = "Titel 2"), base.copy(category = "Aufläufe"),
            base.copy(ingredients = listOf("a")), base.copy(steps = listOf("s2")),
            base.copy(cookingSteps = listOf("c2")), base.copy(cookingSteps = null), base.copy(cookingSteps = emptyList()),
        )
        // Each of the eight changes, including null versus empty cookingSteps, gives its own hash,
        // so with the base there are nine distinct values.
        assertEquals(changed.size + 1, (changed + base).map(hash).toSet().size)

        // The endpoint is trimmed, and the action is added with "?" when the URL has no query.
        assertEquals("http://h/api/index.php?action=list", PublishedRecipeManager.actionUrl(" http://h/api/index.php ", "list"))
        // With an existing query, the action is appended with "&".
        assertEquals("http://h/api/index.php?k=1&action=owner-push", PublishedRecipeManager.actionUrl("http://h/api/index.php?k=1", "owner-push"))
    }
}
