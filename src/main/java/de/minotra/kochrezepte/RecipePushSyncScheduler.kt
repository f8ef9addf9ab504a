/*
 * Queues one background recipe sync, which RecipePushSyncWorker runs once the device has a network
 * connection. Callers need only a Context, and the application context is used so that WorkManager
 * holds no activity.
 */
package de.minotra.kochrezepte

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

object RecipePushSyncScheduler {
    /**
     * Unique work name. The notification tests look up the queued sync by this exact string.
     */
    private const val PUSH_SYNC_WORK = "dd_kochen_recipe_push_sync"

    fun runNow(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<RecipePushSyncWorker>()
            .setConstraints(constraints)
            .build()
        // REPLACE leaves at most one queued sync when several recipe pushes arrive.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            PUSH_SYNC_WORK,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
