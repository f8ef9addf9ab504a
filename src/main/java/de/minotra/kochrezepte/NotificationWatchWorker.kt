/*
 * Runs in the background to check for a newer app version and for new or changed published
 * recipes, posting a local notification for each kind of news. If notifications are turned off in
 * settings or cannot be posted, the run ends as a success without fetching anything. The update
 * check and the recipe check run one after the other, and the recipe check runs even if the update
 * fetch failed. Both checks store their progress only after a notification was actually shown, so
 * unshown news is offered again on a later run.
 */
package de.minotra.kochrezepte

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class NotificationWatchWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val settings = AppSettingsStore(applicationContext)
        if (!settings.loadNotificationsEnabled()) {
            return Result.success()
        }
        UpdateMessagingService.createChannel(applicationContext)
        if (!UpdateMessagingService.canPostNotifications(applicationContext)) {
            return Result.success()
        }

        // Collects failures from both fetches so that one failed fetch does not skip the other
        // check but still makes the whole run ask for a retry.
        var shouldRetry = false

        val latestResult = FirebaseUpdateManager.fetchLatestSuspending(forceRefresh = true)
        if (latestResult.isSuccess) {
            val info = latestResult.getOrThrow()
            if (info.isUpdateAvailable) {
                val watchStore = NotificationWatchStore(applicationContext)
                // Example: latest code 12 and last notified 11 gives a notification; once 12 is
                // stored, later runs that still see 12 stay quiet.
                if (info.latestVersionCode > watchStore.lastNotifiedVersionCode()) {
                    val body = buildString {
                        append("DD-Kochen ${info.latestVersionName} ist verfügbar.")
                        if (info.text.isNotBlank()) {
                            append("\n\n")
                            append(info.text.trim())
                        }
                    }
                    val notificationShown = UpdateMessagingService.showLocalNotification(
                        context = applicationContext,
                        title = info.title.ifBlank { "Neue Version verfügbar" },
                        body = body,
                        notificationId = UpdateMessagingService.APP_UPDATE_NOTIFICATION_ID,
                        openUpdates = true,
                    )
                    // If showing fails, the stored code stays unchanged and the same version is
                    // announced on the next run.
                    if (notificationShown) {
                        watchStore.setLastNotifiedVersionCode(info.latestVersionCode)
                    }
                }
            }
        } else {
            shouldRetry = true
        }

        // Recipe change checks only run when no publisher is configured on this device.
        if (!settings.isPublisherConfigured()) {
            val remoteStatesResult = PublishedRecipeManager.fetchRemoteRecipeStates(settings.loadPublisherEndpoint())
            if (remoteStatesResult.isSuccess) {
                checkRecipeChanges(remoteStatesResult.getOrThrow())
            } else {
                shouldRetry = true
            }
        }

        return if (shouldRetry) Result.retry() else Result.success()
    }

    private fun checkRecipeChanges(remoteStates: List<PublishedRecipeRemoteState>) {
        val watchStore = NotificationWatchStore(applicationContext)
        val syncStore = PublishedRecipeSyncStore(applicationContext)

        // The first run only records a baseline, so recipes that already exist are not all
        // reported as new.
        if (!watchStore.isRecipeBaselineInitialized()) {
            watchStore.saveRecipeSnapshot(remoteStates)
            return
        }

        val knownIds = watchStore.knownRecipeIds()
        val newRecipes = mutableListOf<PublishedRecipeRemoteState>()
        val updatedRecipes = mutableListOf<PublishedRecipeRemoteState>()

        // Only active recipes can trigger a notification, but the saved snapshot still holds every
        // remote state.
        remoteStates.filter { it.active }.forEach { remote ->
            val knownFromWorker = remote.id in knownIds
            val knownFromStandardSync = syncStore.isPublished(remote.id)
            val previousRevisionFromWorker = watchStore.recipeRevision(remote.id)
            val previousRevisionFromStandardSync = syncStore.revision(remote.id)
            // Taking the higher revision avoids announcing a change the standard sync already has.
            // Example: worker 3, sync 5, remote 5 gives no update; remote 6 counts as updated.
            val previousRevision = maxOf(previousRevisionFromWorker, previousRevisionFromStandardSync)

            when {
                // A recipe counts as new only if neither store knows it; if either does, it can
                // only count as updated.
                !knownFromWorker && !knownFromStandardSync -> newRecipes += remote
                remote.revision > previousRevision -> updatedRecipes += remote
            }
        }

        // The snapshot is refreshed even when there is nothing to report, so it keeps pace with
        // the remote list.
        if (newRecipes.isEmpty() && updatedRecipes.isEmpty()) {
            watchStore.saveRecipeSnapshot(remoteStates)
            return
        }

        val newTitles = newRecipes.map { it.title }.distinct()
        val updatedTitles = updatedRecipes.map { it.title }.distinct()

        // The title is picked from counts of distinct titles, and a mix of new and updated recipes
        // falls to the general title. Example: two new titles and no updates give "2 neue Rezepte
        // für dich".
        val title = when {
            newTitles.size == 1 && updatedTitles.isEmpty() -> "Neues Rezept für dich"
            newTitles.size > 1 && updatedTitles.isEmpty() -> "${newTitles.size} neue Rezepte für dich"
            updatedTitles.size == 1 && newTitles.isEmpty() -> "1 Rezept wurde aktualisiert"
            updatedTitles.size > 1 && newTitles.isEmpty() -> "${updatedTitles.size} Rezepte wurden aktualisiert"
            else -> "DD-Kochen wurde aktualisiert"
        }

        // A title that appears among both new and updated recipes shows up only once in the body.
        val bodyLines = (newTitles + updatedTitles).distinct()

        val notificationShown = UpdateMessagingService.showLocalNotification(
            context = applicationContext,
            title = title,
            body = bodyLines.joinToString("\n\n"),
            notificationId = UpdateMessagingService.RECIPE_NOTIFICATION_ID,
            openUpdates = false,
            recipeNames = bodyLines,
        )
        // Without a shown notification the snapshot stays old, so the same changes are reported
        // again on the next run.
        if (notificationShown) {
            watchStore.saveRecipeSnapshot(remoteStates)
        }
    }
}
