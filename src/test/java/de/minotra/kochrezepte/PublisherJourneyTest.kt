package de.minotra.kochrezepte

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Publishing, withdrawing and the start-up syncs against the publisher-server replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class PublisherJourneyTest {
    /**
     * The published list feeds the public sync and the owner list feeds the tool pull; t1 carries
     * source "tool", which is what makes it eligible to be pulled.
     */
    private val server = startPublisher(
        """{"published":[{"id":"p1","title":"Linsencurry","category":"Eintöpfe","ingredients":["Linsen"],"steps":["Kochen."],"revision":2}],
            "owner":[{"id":"t1","title":"Tomatensuppe","category":"Eintöpfe","ingredients":["Tomaten"],"steps":["Pürieren."],"source":"tool","revision":1}]}"""
    )
    /**
     * This recipe is not on the server, so the start-up push is the only way it can reach the
     * owner list.
     */
    private val own = Recipe("own1", "Omas Apfelkuchen", "Süßspeisen", listOf("Äpfel"), listOf("Backen."))
    private val host = HostRule { context ->
        configurePublisher(context, server)
        RecipeStore(context).run { save(load() + own) }
    }
    private val compose = appRule()
    /**
     * host is the outer rule, so its setup (endpoint, token and the extra recipe) is in place
     * before compose starts the app.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @After
    fun stop() = server.stop()

    /**
     * Asks the server for its owner list with the admin token and unpacks the JSON array into
     * objects, so tests can inspect what the app pushed.
     */
    private fun ownerList() = PublishedRecipeManager.postForm(PublishedRecipeManager.actionUrl(server.endpoint(), "owner-list"), TOKEN, emptyMap())
        .getJSONArray("recipes").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    @Test
    fun startUpSyncAddsPublishedRecipesPushesOwnRecipesAndPullsToolRecipes() {
        // The syncs run in the background after launch; waiting for t1, the last of the three
        // results, keeps the checks below from racing them.
        compose.await { RecipeStore(appContext).load().any { it.id == "t1" } }
        val stored = RecipeStore(appContext).load()
        assertEquals("Linsencurry", stored.single { it.id == "p1" }.title)
        assertEquals("Tomatensuppe", stored.single { it.id == "t1" }.title)
        val pushed = ownerList().single { it.getString("id") == "own1" }
        // The pushed copy is tagged "app", which keeps it apart from tool recipes such as t1.
        assertEquals("app" to "Omas Apfelkuchen", pushed.getString("source") to pushed.getString("title"))
        // A successful push leaves nothing queued for upload.
        assertTrue(OwnerRecipeSyncStore(appContext).pendingUploads().isEmpty())

        compose.pastSplash()
        // Typing the title into the only text field on the start screen filters the list, so the
        // synced recipe must be visible in the UI and not just stored.
        compose.onNode(hasSetTextAction()).performTextReplacement("Linsencurry")
        compose.text("Linsencurry").assertExists()
    }

    @Test
    fun publishesARecipeFromItsDetailAndWithdrawsIt() {
        compose.pastSplash()
        compose.onNode(hasSetTextAction()).performTextReplacement("Milchreis")
        compose.text("Milchreis").performClick()
        // The toolbar action opens a confirmation, and the next click confirms it.
        compose.onNodeWithContentDescription("Rezept veröffentlichen").performClick()
        compose.text("Veröffentlichen").performClick()
        // Publishing is asynchronous; the label only changes once the server has answered.
        compose.await { runCatching { compose.text("Veröffentlicht").assertExists() }.isSuccess }
        val published = runBlocking { PublishedRecipeManager.fetchRemoteRecipeStates(server.endpoint()) }.getOrThrow()
        assertTrue(published.single { it.id == "r17" }.active)
        assertTrue(PublishedRecipeSyncStore(appContext).isPublished("r17"))

        // withdraw returns the revision the server assigned, which the server's own state must
        // then match.
        val revision = runBlocking { PublishedRecipeManager.withdraw(appContext, "r17", server.endpoint(), TOKEN) }.getOrThrow()
        val withdrawn = runBlocking { PublishedRecipeManager.fetchRemoteRecipeStates(server.endpoint()) }.getOrThrow().single { it.id == "r17" }
        // A withdrawn recipe stays on the server as inactive with the new revision, and the local
        // publish mark is cleared.
        assertEquals(false to revision, withdrawn.active to withdrawn.revision)
        assertFalse(PublishedRecipeSyncStore(appContext).isPublished("r17"))
    }
}
