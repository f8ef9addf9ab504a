/*
 * Background job that pulls published recipe changes into local storage and announces them. doWork
 * can return early on two settings checks. Otherwise it loads the stored recipes and passes them,
 * with the configured endpoint, to PublishedRecipeManager.sync. When anything was applied, it
 * saves the merged list and signals RecipeUpdateBus. postRecipeNotification then turns the
 * result's counts and title lists into one notification. A failed sync asks WorkManager to retry.
 */
package de.minotra.kochrezepte

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RecipePushSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val settingsStore = AppSettingsStore(applicationContext)
        if (!settingsStore.loadNotificationsEnabled()) {
            return Result.success()
        }

        if (settingsStore.isPublisherConfigured()) {
            return Result.success()
        }

        val recipeStore = RecipeStore(applicationContext)
        val currentRecipes = recipeStore.load()
        val syncResult = PublishedRecipeManager.sync(
            applicationContext,
            currentRecipes,
            settingsStore.loadPublisherEndpoint(),
        )
        // Both branches return from doWork directly, because fold is inline; a failure yields
        // Result.retry, so WorkManager runs the job again later.
        syncResult.fold(
            onSuccess = { result ->
                val appliedChanges = result.added + result.updated + result.withdrawn
                val visibleChanges = appliedChanges + result.conflicts
                if (appliedChanges > 0) {
                    recipeStore.save(result.recipes)
                    RecipeUpdateBus.notifyChanged()
                }

                if (visibleChanges > 0) {
                    postRecipeNotification(result)
                }
                return Result.success()
            },
            onFailure = {
                return Result.retry()
            },
        )
    }

    private fun postRecipeNotification(result: PublishedRecipeSyncResult) {
        val appContext = applicationContext
        if (!UpdateMessagingService.canPostNotifications(appContext)) return

        // Conflicts are reported together with updates, and distinct drops repeated titles within
        // each group.
        val updatedTitles = (result.updatedTitles + result.conflictTitles).distinct()
        val addedTitles = result.addedTitles.distinct()
        val withdrawnTitles = result.withdrawnTitles.distinct()
        val updatedCount = result.updated + result.conflicts
        // A specific title is used only when exactly one kind of change is present. For example,
        // added=2 with updated, conflicts and withdrawn all 0 gives "2 neue Rezepte für dich",
        // while one added plus one updated falls to the generic title.
        val title = when {
            result.added == 1 && updatedCount == 0 && result.withdrawn == 0 -> "Neues Rezept für dich"
            result.added > 1 && updatedCount == 0 && result.withdrawn == 0 -> "${result.added} neue Rezepte für dich"
            updatedCount == 1 && result.added == 0 && result.withdrawn == 0 -> "1 Rezept wurde aktualisiert"
            updatedCount > 1 && result.added == 0 && result.withdrawn == 0 -> "$updatedCount Rezepte wurden aktualisiert"
            result.withdrawn == 1 && result.added == 0 && updatedCount == 0 -> "1 Rezept wurde entfernt"
            result.withdrawn > 1 && result.added == 0 && updatedCount == 0 -> "${result.withdrawn} Rezepte wurden entfernt"
            else -> "DD-Kochen wurde aktualisiert"
        }
        val body = buildString {
            if (addedTitles.isNotEmpty()) {
                append(addedTitles.joinToString("\n\n"))
            }
            if (updatedTitles.isNotEmpty()) {
                if (isNotEmpty()) append("\n\n")
                append(updatedTitles.joinToString("\n\n"))
            }
            if (withdrawnTitles.isNotEmpty()) {
                if (isNotEmpty()) append("\n\n")
                append(withdrawnTitles.joinToString("\n\n"))
            }
        }
        // Nothing is posted when all title lists are empty, even if the counts were nonzero.
        if (body.isBlank()) return
        val visibleRecipeNames = (addedTitles + updatedTitles + withdrawnTitles).distinct()
        val actionableTitles = (addedTitles + updatedTitles).distinct()
        // A tap target exists only when exactly one distinct added or updated title remains and
        // nothing was withdrawn. It is the id of the first synced recipe with that title, or null
        // if none matches.
        val targetRecipeId = actionableTitles
            .takeIf { it.size == 1 && withdrawnTitles.isEmpty() }
            ?.firstOrNull()
            ?.let { targetTitle ->
                result.recipes.firstOrNull { it.title == targetTitle }?.id
            }

        UpdateMessagingService.showLocalNotification(
            appContext,
            title,
            body,
            UpdateMessagingService.RECIPE_NOTIFICATION_ID,
            false,
            targetRecipeId,
            visibleRecipeNames,
        )
    }
}
