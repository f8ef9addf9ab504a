package de.minotra.kochrezepte

/**
 * Only latestVersionCode decides isUpdateAvailable; required is not part of that check.
 */
data class RemoteUpdateInfo(
    val latestVersionCode: Long,
    val latestVersionName: String,
    val title: String,
    val text: String,
    val downloadUrl: String,
    val required: Boolean
) {
    // True when the remote version code is newer than this build's
    val isUpdateAvailable: Boolean
        get() = latestVersionCode > BuildConfig.VERSION_CODE
}
