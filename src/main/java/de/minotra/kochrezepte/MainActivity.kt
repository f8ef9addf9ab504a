/*
 * Hosts the Compose UI and wires up notifications at startup. It reads the stored notifications
 * setting, creates the notification channel, and syncs the messaging topic and background work to
 * that setting. When the setting is on and the permission is needed, it asks for it. Notification
 * taps arrive as intents in onCreate or onNewIntent, and their extras become events on
 * NotificationNavigationBus.
 */
package de.minotra.kochrezepte

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // Once permission is granted, a check runs right away instead of waiting for the
                // periodic schedule.
                NotificationScheduler.runNow(applicationContext)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val settingsStore = AppSettingsStore(applicationContext)
        val notificationsEnabled = settingsStore.loadNotificationsEnabled()
        UpdateMessagingService.createChannel(this)
        FirebaseUpdateManager.syncTopic(notificationsEnabled)
        NotificationScheduler.configure(applicationContext, notificationsEnabled)

        if (notificationsEnabled && UpdateMessagingService.needsNotificationPermission(this)) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        setContent {
            RecipeAppRoot()
        }
        handleNotificationIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        val recipeId = intent?.getStringExtra(UpdateMessagingService.EXTRA_OPEN_RECIPE_ID)
        val openUpdates = intent?.getBooleanExtra(UpdateMessagingService.EXTRA_OPEN_UPDATES, false) == true
        // A non-blank recipe id wins; the updates flag is only used when no recipe id is present.
        if (!recipeId.isNullOrBlank()) {
            NotificationNavigationBus.openRecipe(recipeId)
        } else if (openUpdates) {
            NotificationNavigationBus.openUpdates()
        }
        // Stripping the extras keeps the same intent from producing a second navigation event if
        // it is handled again.
        intent?.removeExtra(UpdateMessagingService.EXTRA_OPEN_RECIPE_ID)
        intent?.removeExtra(UpdateMessagingService.EXTRA_OPEN_UPDATES)
    }
}
