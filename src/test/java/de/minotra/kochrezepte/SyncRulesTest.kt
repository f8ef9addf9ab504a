package de.minotra.kochrezepte

import android.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PublisherServer
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    /**
     * Every server a test starts is collected here so that stopServers can stop them all.
     */
    private val servers = mutableListOf<PublisherServer>()

    @After
    fun stopServers() = servers.forEach { it.stop() }

    private fun server(published: List<String> = emptyList(), owner: List<String> = emptyList()) =
        startPublisher("""{"published":[${published.joinToString(",")}],"owner":[${owner.joinToString(",")}]}""")
            .also { servers += it }

    /**
     * One recipe in the server's JSON form; unless overridden, it is active and comes from the
     * tool.
     */
    private fun remote(id: String, revision: Int, title: String = "Titel $id", active: Boolean = true, source: String = "tool") =
        """{"id":"$id","title":"$title","category":"Drinks","ingredients":["1 l Wasser"],"steps":["Kochen"],""" +
            """"cookingSteps":null,"revision":$revision,"active":$active,"source":"$source"}"""

    private fun mine(id: String) = Recipe(id, "Eigenes $id", "Drinks", listOf("2 Eier"), listOf("Braten"))

    /**
     * Each call starts a fresh server, so the second sync in a test sees only the recipes passed
     * to it.
     */
    private fun sync(local: List<Recipe>, vararg published: String) = runBlocking {
        PublishedRecipeManager.sync(appContext, local, server(published.toList()).endpoint()).getOrThrow()
    }

    @Test
    fun publishedSyncAddsWithdrawsAndLetsLocalEditsWin() {
        val first = sync(emptyList(), remote("p1", 1), remote("p2", 1), remote("p3", 1), remote("p4", 1), remote("p5", 3))
        assertEquals(listOf("p1", "p2", "p3", "p4", "p5"), first.recipes.map { it.id })
        // Five recipes the device has never seen count as five additions.
        assertEquals(5, first.added)

        // p2 and p4 get local edits, and x9 exists only locally.
        val local = first.recipes.map { if (it.id == "p2" || it.id == "p4") it.copy(title = "Meins") else it } + mine("x9")
        val second = sync(
            local, remote("p1", 2, active = false), remote("p2", 2, active = false), remote("p3", 2, "P3 neu"),
            remote("p4", 2, "P4 neu"), remote("p5", 3, "P5 anders"), remote("x9", 2, active = false),
        )
        val titles = second.recipes.associate { it.id to it.title }
        // p1 withdrawn and unchanged: removed; p2 withdrawn but edited: kept and detached; p3 newer: updated;
        // p4 edited locally: the newer remote revision is a conflict; p5 same revision: not applied;
        // x9 was never synced here, so its withdrawal does not touch the local recipe.
        assertEquals(mapOf("p2" to "Meins", "p3" to "P3 neu", "p4" to "Meins", "p5" to "Titel p5", "x9" to "Eigenes x9"), titles)
        assertFalse(PublishedRecipeSyncStore(appContext).isPublished("p2"))
        // One withdrawal (p1), one update (p3) and two conflicts, the locally edited p2 and p4.
        assertEquals(listOf(1, 1, 2), listOf(second.withdrawn, second.updated, second.conflicts))
    }

    @Test
    fun userDeletionsStayDeletedAndOnlyUnchangedBundledDefaultsAreTakenOver() {
        // A first sync is needed so that d1 counts as synced before it is marked deleted.
        sync(emptyList(), remote("d1", 1))
        RecipeStore(appContext).markBundledRecipeDeleted("d1")
        // r04 is a bundled id that is deleted locally without ever being synced.
        RecipeStore(appContext).markBundledRecipeDeleted("r04")

        val bundled = SampleRecipes.all
        // r02 differs only by its favorite flag, while r03 has a changed title.
        val local = listOf(bundled[1].copy(favorite = true), bundled[2].copy(title = "Meine Cheeseburgernudeln"))
        val result = sync(
            local, remote("d1", 2), remote("r04", 1), remote("r02", 1, "Bolognese neu"), remote("r03", 1, "Cheese neu"),
        )
        // d1 and r04 stay deleted despite the newer remote revisions; r02 takes the remote title
        // and keeps the favorite, and r03 keeps the local title.
        assertEquals(
            listOf(Triple("r02", "Bolognese neu", true), Triple("r03", "Meine Cheeseburgernudeln", false)),
            result.recipes.map { Triple(it.id, it.title, it.favorite) },
        )
        // Nothing is added because both deleted ids are refused; the update is r02 and the
        // conflict is r03.
        assertEquals(listOf(0, 1, 1), listOf(result.added, result.updated, result.conflicts))
    }

    @Test
    fun ownerQueuesHoldEachIdOnceAndPushEmptiesThemOntoTheServer() {
        val queues = OwnerRecipeSyncStore(appContext)
        PublishedRecipeManager.queueOwnerUpload(appContext, "o1")
        PublishedRecipeManager.queueOwnerDelete(appContext, "o1")
        // A delete after an upload for the same id leaves only the delete queued.
        assertEquals(emptySet<String>() to setOf("o1"), queues.pendingUploads() to queues.pendingDeletes())
        PublishedRecipeManager.queueOwnerDelete(appContext, "alt")
        PublishedRecipeManager.queueOwnerUpload(appContext, "o1")
        // A later upload moves o1 back out of the delete queue, while "alt" stays queued for
        // deletion.
        assertEquals(setOf("o1") to setOf("alt"), queues.pendingUploads() to queues.pendingDeletes())
        // Only recipes outside the bundled set are queued, so r01 is skipped and o2 is added.
        PublishedRecipeManager.queueExistingPrivateRecipesOnce(appContext, listOf(SampleRecipes.all[0], mine("o2")))
        PublishedRecipeManager.queueExistingPrivateRecipesOnce(appContext, listOf(mine("o3")))
        // The second call adds nothing: o3 stays unqueued because this queuing happens only once.
        assertEquals(setOf("o1", "o2"), queues.pendingUploads())

        val image = byteArrayOf(9, 8, 7, -128, 0)
        val local = listOf(mine("o1").copy(imagePath = RecipeImageStorage.writeBackupImage(appContext, "o1", image)), mine("o2"), mine("o3"))
        val dataFile = Files.createTempDirectory("owner").resolve("data.json")
        val server = PublisherServer.start(0, TOKEN, dataFile).also { servers += it }
        runBlocking {
            // An empty endpoint or an empty token skips the push, returns 0 and leaves both queues
            // as they were.
            assertEquals(0, PublishedRecipeManager.pushOwnerPending(appContext, local, "", TOKEN).getOrThrow())
            assertEquals(0, PublishedRecipeManager.pushOwnerPending(appContext, local, server.endpoint(), "").getOrThrow())
            assertEquals(setOf("o1", "o2") to setOf("alt"), queues.pendingUploads() to queues.pendingDeletes())
            // Three operations: uploads of o1 and o2, and the delete of "alt".
            assertEquals(3, PublishedRecipeManager.pushOwnerPending(appContext, local, server.endpoint(), TOKEN).getOrThrow())
        }
        assertTrue(queues.pendingUploads().isEmpty() && queues.pendingDeletes().isEmpty())

        val owner = JSONObject(Files.readString(dataFile)).getJSONArray("owner")
        val onServer = (0 until owner.length()).map { owner.getJSONObject(it) }.associateBy { it.getString("id") }
        assertEquals(setOf("o1", "o2", "alt"), onServer.keys)
        assertEquals("Eigenes o1", onServer.getValue("o1").getString("title"))
        // The image travels as Base64 and must decode back to the original bytes.
        assertArrayEquals(image, Base64.decode(onServer.getValue("o1").getString("image"), Base64.DEFAULT))
        // The deleted id stays on the server as an inactive entry and is not removed.
        assertFalse(onServer.getValue("alt").getBoolean("active"))
    }

    @Test
    fun ownerSyncPullsOnlyNewerActiveToolRevisionsAndSkipsWithoutAccess() {
        val server = server(
            owner = listOf(
                remote("t1", 2, "Tool neu"), remote("t2", 3, "Tool geändert"),
                remote("a1", 5, source = "app"), remote("t3", 4, active = false),
            )
        )
        val local = listOf(mine("t2").copy(favorite = true), mine("u1"))
        runBlocking {
            // Either missing value skips the pull and returns the local list with zero counts.
            for ((endpoint, token) in listOf("" to TOKEN, server.endpoint() to "")) {
                val skipped = PublishedRecipeManager.syncOwnerFromTool(appContext, local, endpoint, token).getOrThrow()
                assertEquals(OwnerRecipeSyncResult(local, 0, 0), skipped)
            }
            val pulled = PublishedRecipeManager.syncOwnerFromTool(appContext, local, server.endpoint(), TOKEN).getOrThrow()
            // t2 is updated in place and keeps its favorite, u1 stays, and t1 is appended as new;
            // a1 (source "app") and the inactive t3 are skipped.
            assertEquals(
                listOf(Triple("t2", "Tool geändert", true), Triple("u1", "Eigenes u1", false), Triple("t1", "Tool neu", false)),
                pulled.recipes.map { Triple(it.id, it.title, it.favorite) },
            )
            assertEquals(1 to 1, pulled.added to pulled.updated)
            // The same revisions again are not newer, so nothing comes back.
            val again = PublishedRecipeManager.syncOwnerFromTool(appContext, emptyList(), server.endpoint(), TOKEN).getOrThrow()
            assertEquals(OwnerRecipeSyncResult(emptyList(), 0, 0), again)
        }
    }

    @Test
    fun testConnectionTurnsWrongTokenIntoServerErrorResult() {
        val server = server(published = listOf(remote("p1", 1), remote("p2", 1, active = false)))
        runBlocking {
            val wrong = PublishedRecipeManager.testConnection(server.endpoint(), "falsch")
            assertEquals("Token fehlt oder ist falsch.", wrong.exceptionOrNull()?.message)
            // With the right token, the result counts only the active published recipe, so p2 is
            // left out.
            assertEquals(1, PublishedRecipeManager.testConnection(server.endpoint(), TOKEN).getOrThrow())
        }
    }
}
