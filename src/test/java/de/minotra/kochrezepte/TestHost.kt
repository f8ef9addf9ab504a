/*
 * Test scaffolding for the Robolectric tests: HostRule readies the host for each test, and the
 * publisher helpers start a local PublisherServer on a free port with its own temp data file, then
 * store its endpoint and token through AppSettingsStore. configurePublisher takes a Context, so it
 * fits inside HostRule's prepare lambda and stores the settings before the activity starts.
 */
package de.minotra.kochrezepte

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.PublisherServer
import java.nio.file.Files

/**
 * The host's part, done before MainActivity runs as a device does: the manifest's Firebase init
 * provider, and WorkManager (its test form, so that tests can drive the work). The user's grant of
 * POST_NOTIFICATIONS is given too. prepare runs after that, before the activity starts.
 */
class HostRule(private val prepare: (Context) -> Unit = {}) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            // Drops FirebaseApp instances left by an earlier test in the same process, so the init
            // provider below creates the default app afresh.
            FirebaseApp.clearInstancesForTest()
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${context.packageName}.firebaseinitprovider")
            // The SynchronousExecutor runs Workers on the calling thread, so tests see enqueued
            // work done without waiting.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                context,
                Configuration.Builder().setExecutor(SynchronousExecutor()).build()
            )
            shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            prepare(context)
            base.evaluate()
        }
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The publisher-server replacement from stubs/ on a free loopback port, with token "geheim". */
fun startPublisher(data: String? = null): PublisherServer {
    // A new temp directory per call keeps servers apart; with data null no file is written and the
    // server starts empty.
    val file = Files.createTempDirectory("publisher").resolve("data.json")
    if (data != null) Files.writeString(file, data)
    return PublisherServer.start(0, TOKEN, file)
}

const val TOKEN = "geheim"

fun PublisherServer.endpoint() = "http://127.0.0.1:${port()}/api/index.php"

/** Stores publisher access as the admin section does. */
fun configurePublisher(context: Context, server: PublisherServer, token: String = TOKEN) {
    AppSettingsStore(context).apply {
        savePublisherEndpoint(server.endpoint())
        savePublisherToken(token)
    }
}
