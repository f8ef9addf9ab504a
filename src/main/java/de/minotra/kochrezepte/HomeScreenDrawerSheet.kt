/*
 * Builds the navigation drawer's content as one vertical stack over the app's background brush:
 * the logo and brand lines, a divider, three menu cards, a support card, and a footer surface
 * pushed to the bottom. The caller supplies the coroutine scope and drawer state, and each click
 * handler launches drawerState.close() in that scope, then calls its callback in the same click.
 * DrawerMenuCard and DrawerSupportCard share the same padding, shape and icon-then-text row, and
 * differ only in colours and content.
 */
package de.minotra.kochrezepte

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the home screen's navigation drawer: brand header, menu entries
// (each closes the drawer before running its action), support card and footer.
@Composable
internal fun ColumnScope.HomeScreenDrawerSheet(brandFont: String, scope: CoroutineScope, drawerState: DrawerState, onSettings: () -> Unit, onVersionInfo: () -> Unit, onInfoContact: () -> Unit, onSupport: () -> Unit) {
  // The brush fills the whole sheet, including the area under the status bar, because the inset
  // padding is applied on the inner Column rather than here.
  Box(modifier = Modifier.fillMaxSize().background(appScreenBackgroundBrush()), contentAlignment = Alignment.TopStart) {
    // The status-bar inset padding keeps the logo below the system bar while the background still
    // runs beneath it.
    Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 18.dp, vertical = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // The logo is decorative, so it has no content description. ContentScale.Fit keeps its
      // aspect ratio inside the full-width, 136dp-high box.
      Image(painter = painterResource(id = R.drawable.app_logo_opt), contentDescription = null, modifier = Modifier.fillMaxWidth().height(136.dp), contentScale = ContentScale.Fit)
      Text(text = "Kochen mit", modifier = Modifier.fillMaxWidth(), color = AppTextSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
      // Keyed on brandFont, so brandFontFamily runs again only when the font name changes, not on
      // every recomposition.
      val family = remember(brandFont) { brandFontFamily(brandFont) }
      Text(text = "Max & Mia", modifier = Modifier.fillMaxWidth(), color = AppText, fontSize = 26.sp, fontWeight = FontWeight.Black, fontFamily = family, textAlign = TextAlign.Center)
      Spacer(modifier = Modifier.height(18.dp))
      HorizontalDivider(color = AppBorder.copy(alpha = 0.35f))
      Spacer(modifier = Modifier.height(18.dp))
      Text(text = "MENÜ", modifier = Modifier.padding(start = 4.dp, bottom = 8.dp), color = AppAccent, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.6.sp)
      // scope.launch returns at once while close() suspends in the background, so onSettings runs
      // before the drawer has finished closing. The other entries follow the same order.
      DrawerMenuCard(title = "Einstellungen", onClick = { scope.launch { drawerState.close() }; onSettings() }) { Icon(imageVector = Icons.Filled.Settings, contentDescription = null) }
      Spacer(modifier = Modifier.height(10.dp))
      DrawerMenuCard(title = "Version & Updates", onClick = { scope.launch { drawerState.close() }; onVersionInfo() }) { Icon(imageVector = Icons.Filled.Refresh, contentDescription = null) }
      Spacer(modifier = Modifier.height(10.dp))
      DrawerMenuCard(title = "Info & Kontakt", onClick = { scope.launch { drawerState.close() }; onInfoContact() }) { Icon(imageVector = Icons.Filled.Info, contentDescription = null) }
      Spacer(modifier = Modifier.height(18.dp))
      // The trailing lambda is DrawerSupportCard's onClick and uses the same close-then-callback
      // order.
      DrawerSupportCard { scope.launch { drawerState.close() }; onSupport() }
      // In a Column, weight(1f) gives this spacer whatever height is left after the other
      // children, which pushes the footer surface to the bottom of the sheet.
      Spacer(modifier = Modifier.weight(1f))
      // The footer surface has no children, so it shows only its faint white fill and outline.
      Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp), shape = RoundedCornerShape(16.dp), color = Color.White.copy(alpha = 0.05f), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))) { }
    }
  }
}

// One entry of the menu: its icon, then its title; the whole card is the click target.
@Composable
fun DrawerMenuCard(title: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
  // Passing onClick to Surface makes the whole card the click target. contentColor AppText is
  // passed down to the icon and the title, which set no colour of their own.
  Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = AppPanelSurface, contentColor = AppText, border = BorderStroke(1.dp, AppBorder.copy(alpha = 0.35f))) {
    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
      // Icon's default tint follows the surrounding content colour, so callers' icons take on
      // AppText.
      icon()
      Spacer(modifier = Modifier.width(14.dp))
      Text(text = title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
  }
}

// The drawer's card that leads to the support screen.
@Composable
fun DrawerSupportCard(onClick: () -> Unit) {
  // The accent colour at 16% fill and 45% border sets this card apart from the neutral menu cards.
  Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = AppAccent.copy(alpha = 0.16f), contentColor = AppText, border = BorderStroke(1.dp, AppAccent.copy(alpha = 0.45f))) {
    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
      // An explicit tint overrides the surface's AppText content colour for this icon only.
      Icon(imageVector = Icons.Filled.Favorite, contentDescription = null, tint = AppAccent)
      Spacer(modifier = Modifier.width(14.dp))
      Column {
        Text(text = "Projekt unterstützen", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The secondary colour overrides the inherited AppText for the smaller subtitle line.
        Text(text = "Freiwillig per PayPal", fontSize = 12.sp, color = AppTextSecondary)
      }
    }
  }
}
