/*
 * Persists user settings in a private SharedPreferences file, except the publisher token, which is
 * kept as a plain UTF-8 file in noBackupFilesDir. Each loader falls back to a companion default
 * when its key is absent. Saves use apply(), so the disk write happens asynchronously while later
 * loads in the same process already see the new value. isPublisherConfigured combines the endpoint
 * and token loaders, so it reads from both storage paths.
 */
package de.minotra.kochrezepte

import android.content.Context
import java.io.File
import kotlin.text.Charsets

class AppSettingsStore(context: Context) {
    /**
     * Holding the application context keeps the store from retaining a shorter-lived context
     * passed in by the caller.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private val publisherTokenFile = File(appContext.noBackupFilesDir, "ddk_publisher_token")

    /**
     * The elvis fallback only satisfies getString's nullable return type, since a default is
     * already passed.
     */
    fun loadThemeMode(): String = prefs.getString(KEY_THEME_MODE, THEME_DARK) ?: THEME_DARK

    fun saveThemeMode(mode: String) {
        prefs.edit().putString(KEY_THEME_MODE, mode).apply()
    }

    /**
     * Only the three known font ids pass through; any other stored string, for example "arial",
     * returns FONT_LORA.
     */
    fun loadBrandFont(): String = when (val stored = prefs.getString(KEY_BRAND_FONT, FONT_LORA)) {
        FONT_PLAYFAIR, FONT_LORA, FONT_SATISFY -> stored ?: FONT_LORA
        else -> FONT_LORA
    }

    fun saveBrandFont(font: String) {
        prefs.edit().putString(KEY_BRAND_FONT, font).apply()
    }

    fun loadSupportPayPalUrl(): String = prefs.getString(KEY_SUPPORT_PAYPAL_URL, DEFAULT_SUPPORT_PAYPAL_URL) ?: DEFAULT_SUPPORT_PAYPAL_URL

    fun saveSupportPayPalUrl(url: String) {
        prefs.edit().putString(KEY_SUPPORT_PAYPAL_URL, url).apply()
    }
    fun loadNotificationsEnabled(): Boolean = prefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true)
    fun saveNotificationsEnabled(enabled: Boolean) { prefs.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply() }

    fun loadPublisherEndpoint(): String = prefs.getString(KEY_PUBLISHER_ENDPOINT, DEFAULT_PUBLISHER_ENDPOINT) ?: DEFAULT_PUBLISHER_ENDPOINT
    fun savePublisherEndpoint(endpoint: String) { prefs.edit().putString(KEY_PUBLISHER_ENDPOINT, endpoint).apply() }

    // Publisher-Token liegt als Datei in noBackupFilesDir, nicht in SharedPreferences.
    fun loadPublisherToken(): String = runCatching {
        // A missing file yields an empty string, and getOrElse turns any read failure into an
        // empty string too.
        val fromFile = if (publisherTokenFile.exists()) publisherTokenFile.readText(Charsets.UTF_8).trim() else null
        fromFile ?: ""
    }.getOrElse { "" }

    fun savePublisherToken(token: String) {
        // Trimming first means a whitespace-only token deletes the file rather than being stored;
        // runCatching swallows I/O errors, so callers get no failure signal.
        val clean = token.trim()
        runCatching {
            if (clean.isBlank()) {
                publisherTokenFile.delete()
            } else {
                // mkdirs creates the parent directory if needed before writeText runs.
                publisherTokenFile.parentFile?.mkdirs()
                publisherTokenFile.writeText(clean, Charsets.UTF_8)
            }
        }
    }

    /**
     * A blank saved endpoint makes this false even though a non-blank default exists, because the
     * stored value replaces the default.
     */
    fun isPublisherConfigured(): Boolean = loadPublisherEndpoint().isNotBlank() && loadPublisherToken().isNotBlank()

    companion object {
        const val THEME_DARK = "dark"
        const val THEME_LIGHT = "light"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_BRAND_FONT = "brand_font"
        const val FONT_LORA = "lora"
        const val FONT_PLAYFAIR = "playfair_display"
        const val FONT_SATISFY = "satisfy"
        private const val KEY_SUPPORT_PAYPAL_URL = "support_paypal_url"
        private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
        private const val KEY_PUBLISHER_ENDPOINT = "publisher_endpoint"
        const val DEFAULT_SUPPORT_PAYPAL_URL = "https://paypal.me/exampledonor"
        const val DEFAULT_PUBLISHER_ENDPOINT = "https://recipes-api.example/api/index.php"
    }
}
