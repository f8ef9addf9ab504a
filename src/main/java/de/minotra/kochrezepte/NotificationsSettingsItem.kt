package de.minotra.kochrezepte

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Extension on LazyItemScope, so this can only be called inside a lazy list item.
 */
@Composable
fun LazyItemScope.NotificationsSettingsItem(
    settingsStore: AppSettingsStore,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notificationsEnabled: MutableState<Boolean>,
) {
    SettingsSectionTitle("Benachrichtigungen")

    Card(
        colors = CardDefaults.cardColors(
            containerColor = AppPanelSurface,
            contentColor = AppText
        )
    ) {
        // The launcher and state are passed through unchanged, so the caller sees any change the
        // card makes to notificationsEnabled.
        NotificationsCardContent(
            settingsStore = settingsStore,
            context = context,
            notificationPermissionLauncher = notificationPermissionLauncher,
            notificationsEnabled = notificationsEnabled
        )
    }
}
