/*
 * Checks the app's notifications end to end under Robolectric. It covers FCM messages handed to
 * UpdateMessagingService, NotificationWatchWorker runs compared against earlier ones, and what
 * tapping a posted notice opens. A local publisher serves one recipe, and its endpoint is stored
 * in settings before each test. Remote Config reads its values from a file named by a system
 * property. Notices are looked up in the shadow NotificationManager by the fixed ids the service
 * exposes.
 */
package de.minotra.kochrezepte

import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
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

/** Push messages, the watch worker, and a notice's tap. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class NotificationsTest {
    /**
     * The server starts with one published recipe, p1 at revision 1, which the watch test later
     * changes.
     */
    private val server = startPublisher("""{"published":[{"id":"p1","title":"Linsencurry","category":"Eintöpfe","ingredients":["Linsen"],"steps":["Kochen."],"revision":1}]}""")
    private val compose = createEmptyComposeRule()
    // The endpoint without a token: the app watches the public recipes as a plain user.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule { AppSettingsStore(it).savePublisherEndpoint(server.endpoint()) }).around(compose)

    @After
    fun stop() {
        server.stop()
        // Clearing the property keeps a later test from reading this test's Remote Config file.
        System.clearProperty(FirebaseRemoteConfig.CONFIG_PROPERTY)
    }

    private val notifications get() = shadowOf(appContext.getSystemService(NotificationManager::class.java))
    private fun notice(id: Int) = notifications.getNotification(id)
    private fun title(id: Int) = notice(id)?.extras?.getString(NotificationCompat.EXTRA_TITLE)

    /** Runs the worker as WorkManager would, letting the main looper deliver the tasks' results. */
    private fun runWorker(worker: ListenableWorker): ListenableWorker.Result {
        val result = worker.startWork()
        // startWork returns a future whose result is delivered through the main looper, so the
        // loop keeps idling the looper until the future completes. The get call then does not
        // block.
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result.get()
    }

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(UpdateMessagingService::class.java).create().get()
        // Only the data bundle is set, so the service receives the key-value pairs that an FCM
        // data message carries.
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }))
    }

    @Test
    fun updatePushPostsANoticeAndRecipePushSyncsAndListsTheNewRecipe() {
        // A message without a type field is handled as an app update notice.
        push("title" to "Neue Version", "body" to "Jetzt laden")
        assertEquals("Neue Version", title(UpdateMessagingService.APP_UPDATE_NOTIFICATION_ID))
        assertTrue(notice(UpdateMessagingService.APP_UPDATE_NOTIFICATION_ID).contentIntent.let { shadowOf(it).savedIntent.getBooleanExtra("open_updates", false) })

        push("type" to "recipe", "recipe_id" to "p1")
        val work = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("dd_kochen_recipe_push_sync").get().single()
        // The sync work waits for a network. The test driver marks its constraints as met, so
        // WorkManager's test setup runs it.
        WorkManagerTestInitHelper.getTestDriver(appContext)!!.setAllConstraintsMet(work.id)
        // Polls for up to 10 s, because the worker finishes its network and storage work
        // asynchronously.
        val deadline = System.currentTimeMillis() + 10_000
        while (WorkManager.getInstance(appContext).getWorkInfoById(work.id).get()!!.state != WorkInfo.State.SUCCEEDED) {
            check(System.currentTimeMillis() < deadline); Thread.sleep(50)
        }
        assertTrue(RecipeStore(appContext).load().any { it.id == "p1" })
        assertEquals("Neues Rezept für dich", title(UpdateMessagingService.RECIPE_NOTIFICATION_ID))
        assertTrue(notice(UpdateMessagingService.RECIPE_NOTIFICATION_ID).extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT)!!.contains("Linsencurry"))
    }

    @Test
    fun watchWorkerStoresABaselineFirstThenNotifiesChangesAndANewVersionOnce() {
        val config = File(appContext.cacheDir, "remote.json").apply { writeText("""{"latest_version_code": 68}""") }
        System.setProperty(FirebaseRemoteConfig.CONFIG_PROPERTY, config.path)
        val worker = { TestListenableWorkerBuilder<NotificationWatchWorker>(appContext).build() }
        // The first run only records the current recipes and version as a baseline and posts
        // nothing.
        runWorker(worker())
        assertTrue(notifications.allNotifications.isEmpty())

        PublishedRecipeManager.postMultipart(PublishedRecipeManager.actionUrl(server.endpoint(), "publish"), TOKEN,
            """{"id":"p2","title":"Bohneneintopf","category":"Eintöpfe","ingredients":["Bohnen"],"steps":["Kochen."]}""", null)
        PublishedRecipeManager.postMultipart(PublishedRecipeManager.actionUrl(server.endpoint(), "publish"), TOKEN,
            """{"id":"p1","title":"Linsencurry scharf","category":"Eintöpfe","ingredients":["Linsen"],"steps":["Kochen."]}""", null)
        // Raising latest_version_code from 68 to 70 gives the second run a newer version than its
        // baseline.
        config.writeText("""{"latest_version_code": 70, "latest_version_name": "2.2.0"}""")
        runWorker(worker())
        assertEquals("Neue Version verfügbar", title(UpdateMessagingService.APP_UPDATE_NOTIFICATION_ID))
        assertEquals("DD-Kochen wurde aktualisiert", title(UpdateMessagingService.RECIPE_NOTIFICATION_ID))
        val lines = notice(UpdateMessagingService.RECIPE_NOTIFICATION_ID).extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)!!.map { it.toString() }
        // One new recipe, p2, and one changed recipe, p1, each appear as a line, in this order.
        assertEquals(listOf("Bohneneintopf", "Linsencurry scharf"), lines)

        appContext.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // A third run with nothing changed posts nothing, even after all notices were cleared, so
        // each change is reported only once.
        runWorker(worker())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun aNoticeTapOpensItsRecipeOrTheUpdatesScreen() {
        // Launching the notice's saved content intent acts as the tap. A recipe notice carrying
        // r02 must open that recipe's detail screen, and the update notice, built with true, must
        // open the updates screen.
        UpdateMessagingService.showLocalNotification(appContext, "Neues Rezept für dich", "Nudeln Bolognese", 1802, false, "r02", listOf("Nudeln Bolognese"))
        ActivityScenario.launch<MainActivity>(shadowOf(notice(1802).contentIntent).savedIntent).use {
            compose.onNodeWithText("Kochmodus starten").assertExists()
            compose.onNodeWithText("Nudeln Bolognese").assertExists()
        }
        UpdateMessagingService.showLocalNotification(appContext, "Neue Version", "2.2.0", 1801, true)
        ActivityScenario.launch<MainActivity>(shadowOf(notice(1801).contentIntent).savedIntent).use {
            compose.onNodeWithText("Nach Updates suchen").assertExists()
        }
    }
}
