/*
 * Shows the notification part of the settings list: a section title, then a card with a text
 * column beside a switch. The public item only wraps the private content in a themed card. The
 * caller supplies the store, the context, the permission launcher and the notificationsEnabled
 * state, so the caller owns everything the switch changes.
 */
package de.minotra.kochrezepte

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        NotificationsCardContent(
            settingsStore = settingsStore,
            context = context,
            notificationPermissionLauncher = notificationPermissionLauncher,
            notificationsEnabled = notificationsEnabled
        )
    }
}

// The switch saves the choice, follows it with the update topic and the watch work, and on API 33+
// asks for the notification permission when turned on, as MainActivity does at start.
@Composable
private fun NotificationsCardContent(
    settingsStore: AppSettingsStore,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notificationsEnabled: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1f gives the text column whatever width the spacer and switch leave, so
        // the long description wraps rather than pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("Update-Benachrichtigungen", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "Hinweise zu neuen App-Versionen und neuen oder aktualisierten Rezepten.",
                color = AppTextSecondary,
                fontSize = 13.sp
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The shared state is set first so the switch moves at once. Saving, the topic and the
        // scheduler then follow the new value whether or not a permission is later granted, and
        // nothing here reads the permission result.
        Switch(
            checked = notificationsEnabled.value,
            onCheckedChange = { enabled ->
                notificationsEnabled.value = enabled
                settingsStore.saveNotificationsEnabled(enabled)
                FirebaseUpdateManager.syncTopic(enabled)
                NotificationScheduler.configure(context, enabled)
                if (enabled && UpdateMessagingService.needsNotificationPermission(context)) {
                    // A request is made only when switching on and the check reports that the
                    // permission is needed. Switching off never asks for anything.
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        )
    }
}
