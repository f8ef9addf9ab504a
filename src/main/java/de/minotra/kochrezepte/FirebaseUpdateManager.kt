/*
 * Reads update details from Remote Config and switches a messaging topic subscription for update
 * notices on or off. fetchLatest sets the fetch interval and the in-app defaults and waits for the
 * defaults task. It then fetches and activates, and hands a single Result to its callback, with
 * blank strings replaced by fallbacks. fetchLatestSuspending exposes the same call to coroutines.
 */
package de.minotra.kochrezepte

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object FirebaseUpdateManager {

    private const val KEY_VERSION_CODE = "latest_version_code"
    private const val KEY_VERSION_NAME = "latest_version_name"
    private const val KEY_TITLE = "update_title"
    private const val KEY_TEXT = "update_text"
    private const val KEY_URL = "update_url"
    private const val KEY_REQUIRED = "update_required"

    const val UPDATE_TOPIC = "dd_kochen_updates"

    /**
     * Both subscription tasks are started without listeners, so their success or failure is not
     * reported.
     */
    fun syncTopic(enabled: Boolean) {
        if (enabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(UPDATE_TOPIC)
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(UPDATE_TOPIC)
        }
    }

    fun fetchLatest(
        forceRefresh: Boolean = false,
        onResult: (Result<RemoteUpdateInfo>) -> Unit
    ) {
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        // With forceRefresh every fetch goes to the server. Otherwise, values fetched within the
        // last 3600 seconds are served from the cache.
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(if (forceRefresh) 0L else 3600L)
            .build()
        remoteConfig.setConfigSettingsAsync(settings)

        // Defaulting the version code to the installed build means that, with no remote value, the
        // latest version equals the current one. For example, installed code 12 gives
        // latestVersionCode 12.
        remoteConfig.setDefaultsAsync(
            mapOf(
                KEY_VERSION_CODE to BuildConfig.VERSION_CODE.toLong(),
                KEY_VERSION_NAME to BuildConfig.VERSION_NAME,
                KEY_TITLE to "Neue Version verfügbar",
                KEY_TEXT to "Eine neue Version von DD-Kochen steht bereit.",
                KEY_URL to "",
                KEY_REQUIRED to false
            )
        ).addOnCompleteListener {
            // Runs whether or not setting the defaults succeeded.
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // Falls back to an IllegalStateException when the task carries no
                        // exception, so the failure Result always has a cause.
                        onResult(Result.failure(task.exception ?: IllegalStateException("Remote Config konnte nicht geladen werden.")))
                        return@addOnCompleteListener
                    }

                    // A remote value set to blank text is replaced by the same text as the
                    // default. The URL is only trimmed and may stay empty.
                    onResult(
                        Result.success(
                            RemoteUpdateInfo(
                                latestVersionCode = remoteConfig.getLong(KEY_VERSION_CODE),
                                latestVersionName = remoteConfig.getString(KEY_VERSION_NAME).ifBlank { BuildConfig.VERSION_NAME },
                                title = remoteConfig.getString(KEY_TITLE).ifBlank { "Neue Version verfügbar" },
                                text = remoteConfig.getString(KEY_TEXT).ifBlank { "Eine neue Version von DD-Kochen steht bereit." },
                                downloadUrl = remoteConfig.getString(KEY_URL).trim(),
                                required = remoteConfig.getBoolean(KEY_REQUIRED)
                            )
                        )
                    )
                }
        }
    }

    /**
     * suspendCoroutine is not cancellable, so the caller waits until the callback fires. Each path
     * in fetchLatest calls onResult once, which keeps the continuation from resuming twice.
     */
    suspend fun fetchLatestSuspending(forceRefresh: Boolean = false): Result<RemoteUpdateInfo> =
        suspendCoroutine { continuation ->
            fetchLatest(forceRefresh) { result ->
                continuation.resume(result)
            }
        }
}
