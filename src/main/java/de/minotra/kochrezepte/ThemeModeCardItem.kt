/*
 * Draws the theme section of a settings list: a title plus a card holding two equal-width buttons,
 * one for dark and one for light mode. The class holds the current mode string and a change
 * callback, and its invoke operator renders the section from them. Each button sends its own mode
 * constant to the callback. The button matching the current mode is filled in the accent color and
 * labelled "Aktiv"; the other is outlined. Nothing is stored here, so the highlight only moves
 * when the caller passes the new mode back and the section recomposes.
 */
package de.minotra.kochrezepte

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The mode is compared against the two AppSettingsStore theme constants; a value equal to neither
 * leaves both buttons outlined.
 */
internal class ThemeModeCardItem(
    private val themeMode: String,
    private val onThemeModeChange: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSectionTitle("Darstellung")
        Card(
            colors = CardDefaults.cardColors(containerColor = AppPanelSurface, contentColor = AppText)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text("Farbschema", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(6.dp))
                Text("Zwischen dunkler und heller Darstellung wechseln.", color = AppTextSecondary, fontSize = 13.sp)
                Spacer(modifier = Modifier.height(14.dp))
                // Each button gets weight(1f) from this Row's scope, so the two share the width
                // equally, with 10 dp between them.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (themeMode == AppSettingsStore.THEME_DARK) {
                        // Tapping the already active button still calls the callback with the same
                        // mode it already has.
                        FilledTonalButton(
                            onClick = { onThemeModeChange(AppSettingsStore.THEME_DARK) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.filledTonalButtonColors(containerColor = AppAccent, contentColor = Color.White)
                        ) { Text("Aktiv: Dunkel") }
                    } else {
                        OutlinedButton(
                            onClick = { onThemeModeChange(AppSettingsStore.THEME_DARK) },
                            modifier = Modifier.weight(1f),
                            border = BorderStroke(1.dp, AppBorder),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = AppText)
                        ) { Text("Dunkel") }
                    }
                    // This check is independent of the dark one, so exactly one button is filled
                    // only when the mode equals one of the two constants.
                    if (themeMode == AppSettingsStore.THEME_LIGHT) {
                        FilledTonalButton(
                            onClick = { onThemeModeChange(AppSettingsStore.THEME_LIGHT) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.filledTonalButtonColors(containerColor = AppAccent, contentColor = Color.White)
                        ) { Text("Aktiv: Hell") }
                    } else {
                        OutlinedButton(
                            onClick = { onThemeModeChange(AppSettingsStore.THEME_LIGHT) },
                            modifier = Modifier.weight(1f),
                            border = BorderStroke(1.dp, AppBorder),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = AppText)
                        ) { Text("Hell") }
                    }
                }
            }
        }
    }
}
