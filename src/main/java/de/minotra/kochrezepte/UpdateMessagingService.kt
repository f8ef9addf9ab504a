/*
 * Handles Firebase Cloud Messaging pushes by either starting a recipe sync or posting a local
 * notification that opens MainActivity. A new token re-syncs the topic subscription from the
 * stored notifications setting. While notifications are disabled, incoming messages are dropped.
 * Recipe pushes never show a notification here. Any other message resolves its title and body
 * through fallbacks and goes to showLocalNotification, which creates the channel, builds the tap
 * intent and picks a style from the recipe names.
 */
package de.minotra.kochrezepte

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class UpdateMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Each new registration token re-applies the topic subscription using the current
        // notifications flag.
        FirebaseUpdateManager.syncTopic(AppSettingsStore(applicationContext).loadNotificationsEnabled())
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        if (!AppSettingsStore(applicationContext).loadNotificationsEnabled()) return

        val type = message.data["type"]
        // Either signal is enough: data {"recipe_id":"42"} without a type still counts as a recipe
        // push.
        val isRecipePush = type == "recipe" || !message.data["recipe_id"].isNullOrBlank()
        if (isRecipePush) {
            // With a publisher configured, the push is ignored here; otherwise a sync runs
            // immediately. In both cases the method returns without posting a notification.
            if (!AppSettingsStore(applicationContext).isPublisherConfigured()) {
                RecipePushSyncScheduler.runNow(applicationContext)
            }
            return
        }

        // Only null falls through to the next source, so a present but empty title from the
        // notification payload is kept.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "DD-Kochen Update"
        // The body tries four sources in order: the notification payload, data "body", data
        // "update_text", then a fixed default.
        val body = message.notification?.body
            ?: message.data["body"]
            ?: message.data["update_text"]
            ?: "Eine neue Version von DD-Kochen ist verfügbar."

        // The fixed ID makes a later update push replace the earlier notification instead of
        // stacking. The returned success flag is ignored.
        showLocalNotification(
            context = this,
            title = title,
            body = body,
            notificationId = APP_UPDATE_NOTIFICATION_ID,
            openUpdates = true,
        )
    }

    companion object {
        const val CHANNEL_ID = "dd_kochen_updates"
        /**
         * These IDs are also used as PendingIntent request codes. Each ID therefore gets its own
         * PendingIntent, and FLAG_UPDATE_CURRENT refreshes that intent's extras on repost.
         */
        const val APP_UPDATE_NOTIFICATION_ID = 1801
        const val RECIPE_NOTIFICATION_ID = 1802
        const val EXTRA_OPEN_UPDATES = "open_updates"
        const val EXTRA_OPEN_RECIPE_ID = "open_recipe_id"

        /**
         * Returns true only when app notifications are enabled and no runtime permission is still
         * missing.
         */
        fun canPostNotifications(context: Context): Boolean {
            val areEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
            if (!areEnabled) return false
            // Below API 33 the app-level enabled flag decides alone.
            return !needsNotificationPermission(context)
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that there is
        // nothing to ask for.
        fun needsNotificationPermission(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED

        /**
         * Returns whether notify completed without throwing. For example, a SecurityException from
         * a denied permission yields false instead of a crash.
         */
        fun showLocalNotification(
            context: Context,
            title: String,
            body: String,
            notificationId: Int,
            openUpdates: Boolean,
            recipeId: String? = null,
            recipeNames: List<String> = emptyList(),
        ): Boolean {
            createChannel(context)
            // Names are trimmed first, then blanks and duplicates are removed. For example, ["
            // Suppe", "Suppe", ""] becomes ["Suppe"] and takes the single-recipe branch.
            val cleanRecipeNames = recipeNames
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            val intent = Intent(context, MainActivity::class.java).apply {
                // Together these flags reuse an existing MainActivity at the top of the task
                // rather than starting another copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                if (openUpdates) putExtra(EXTRA_OPEN_UPDATES, true)
                if (!recipeId.isNullOrBlank()) putExtra(EXTRA_OPEN_RECIPE_ID, recipeId)
            }
            val pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.notification_large_icon)
            // Three names give "A · B" as the collapsed line. With no names, the first non-blank
            // body line is used, or an empty string if every line is blank.
            val compactText = when {
                cleanRecipeNames.size == 1 -> cleanRecipeNames.first()
                cleanRecipeNames.size > 1 -> cleanRecipeNames.take(2).joinToString(separator = " · ")
                else -> body.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
            }
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_ddkochen)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(compactText)
                .setColor(Color.rgb(95, 117, 98))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentIntent(pendingIntent)

            when {
                cleanRecipeNames.size == 1 -> {
                    val recipeName = cleanRecipeNames.first()
                    builder.setStyle(
                        NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText("$recipeName\n\nJetzt in DD-Kochen verfügbar.")
                            .setSummaryText("DD-Kochen"),
                    )
                }
                cleanRecipeNames.size > 1 -> {
                    // The badge number counts every cleaned name, including those beyond the
                    // listed lines.
                    builder.setNumber(cleanRecipeNames.size)
                    builder.setStyle(
                        NotificationCompat.InboxStyle()
                            .setBigContentTitle(title)
                            .setSummaryText("DD-Kochen")
                            .also { inbox ->
                                cleanRecipeNames
                                    .take(MAX_RECIPE_LINES)
                                    .forEach { inbox.addLine(it) }
                                // With 9 names, 6 lines are shown and then "+ 3 weitere". With 6
                                // or fewer names, remaining is zero or negative and no line is
                                // added.
                                val remaining = cleanRecipeNames.size - MAX_RECIPE_LINES
                                if (remaining > 0) inbox.addLine("+ $remaining weitere")
                            },
                    )
                }
                else -> {
                    // Without recipe names, the expanded view shows the whole body, while the
                    // collapsed view keeps only its first non-blank line.
                    builder.setStyle(
                        NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(body)
                            .setSummaryText("DD-Kochen"),
                    )
                }
            }

            return runCatching {
                NotificationManagerCompat.from(context).notify(notificationId, builder.build())
            }.isSuccess
        }

        fun createChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "DD-Kochen Benachrichtigungen",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Benachrichtigungen über neue App-Versionen und neue oder aktualisierte Rezepte"
            }
            // If the NotificationManager service is null, the channel is silently not created.
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }

        /**
         * Caps the number of recipe lines in the inbox style; the rest collapse into one count
         * line.
         */
        private const val MAX_RECIPE_LINES = 6
    }
}
