/*
 * Builds the home screen's top area and a few shared header pieces. HomeHero layers a cropped
 * photo, a gradient fade and a two-line title in a fixed-height box, with a menu button near the
 * top, and places a search card below that overlaps the photo. The caller owns the search text:
 * query and onQueryChange pass unchanged through HomeHero into SearchField, and onMenu goes
 * straight to the menu button. AppHeader is a taller header without search, and SectionTitle draws
 * a list heading with an accent bar and optional trailing parts.
 */
package de.minotra.kochrezepte

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeHero(
    query: String,
    onQueryChange: (String) -> Unit,
    brandFont: String,
    onMenu: () -> Unit,
) {
        // Keyed on brandFont, so the font family is rebuilt only when the name changes; titleFont
        // has no key and is built once while this composable stays in the composition.
        val family = remember(brandFont) { brandFontFamily(brandFont) }
        val titleFont = remember { heroTitleFontFamily() }
        // The hero always uses the dark background, whatever the theme, so the white title text
        // and white menu bars stay readable in light mode too.
        val heroBackground = DarkBackground
        // The search bar is styled for light mode only when the theme background is exactly
        // LightBackground; any other background gets the dark surface and a faint white border.
        val searchSurface = (if (MaterialTheme.colorScheme.background == LightBackground) LightSurface else Color(0xFF18222C)).copy(alpha = if (MaterialTheme.colorScheme.background == LightBackground) 0.98f else 0.96f)
        // For example, a light theme gets LightBorder at 0.85 alpha, while every other theme gets
        // white at only 0.16 alpha.
        val searchBorder = (if (MaterialTheme.colorScheme.background == LightBackground) LightBorder else Color.White).copy(alpha = if (MaterialTheme.colorScheme.background == LightBackground) 0.85f else 0.16f)

        // The column background shows through under the search card, so the strip below the card
        // matches the faded bottom of the photo.
        Column(Modifier.fillMaxWidth().background(heroBackground)) {
            Box(Modifier.fillMaxWidth().height(288.dp)) {
                // With a vertical bias of 0.26 on the -1..1 scale, the crop removes (1 + 0.26) / 2
                // = 63% of the extra image height from the top and 37% from the bottom.
                Image(
                    painterResource(R.drawable.header_couple_opt),
                    "Jonas und Lea",
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alignment = BiasAlignment(0f, 0.26f)
                )
                // Fades the bottom of the photo into the hero background
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(124.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    heroBackground.copy(alpha = 0.72f),
                                    heroBackground
                                )
                            )
                        )
                )
                // The offset moves the whole padded block, so the title's lower edge ends 29 + 14
                // = 43dp above the photo's bottom. That is 245dp from the top of the 288dp box,
                // inside the gradient.
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = (-29).dp)
                        .padding(horizontal = 18.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "KOCHEN MIT",
                        color = Color.White.copy(alpha = 0.92f),
                        fontFamily = titleFont,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        letterSpacing = 1.2.sp,
                        lineHeight = 16.sp
                    )
                    Spacer(Modifier.height(2.dp))
                    // fillMaxWidth makes the column span the box width minus the 36dp horizontal
                    // padding, so a long title wraps and stays centered within that width.
                    Text(
                        "JONAS & LEA",
                        color = Color.White,
                        fontFamily = titleFont,
                        fontSize = 31.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        letterSpacing = 0.4.sp,
                        lineHeight = 33.sp,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // The status bar inset comes first, so the 12dp top padding is measured below the
                // status bar. Because size follows the paddings, the button itself stays 40dp.
                IconButton(
                    onClick = onMenu,
                    Modifier
                        .align(Alignment.TopStart)
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(start = 18.dp, top = 12.dp)
                        .size(40.dp)
                ) { CustomBurgerIcon() }
            }

            // The negative offset moves the card only when it is drawn, not during layout. The
            // column still reserves 288 + 54dp, so the card draws from 270dp to 324dp, covers the
            // last 18dp of the photo and leaves 18dp of hero background below it.
            Surface(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp)
                    .offset(y = (-18).dp)
                    .height(54.dp),
                RoundedCornerShape(22.dp),
                color = searchSurface,
                border = BorderStroke(1.dp, searchBorder),
                shadowElevation = 6.dp
            ) {
                SearchField(
                    query,
                    onQueryChange,
                    Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                )
            }
        }
    }

/**
 * Only forwards to the private header below, so callers get the search-free layout without
 * reaching the private function.
 */
@Composable
fun AppHeader(brandFont: String, onMenu: () -> Unit) {
        HomeHeroHeaderPreview(brandFont, onMenu)
    }

/**
 * The photo uses Fit at 84% width and 245dp height, so it is shown whole on the fixed dark color
 * rather than cropped. The title is pinned 18dp above the bottom of the 360dp box.
 */
@Composable
private fun HomeHeroHeaderPreview(brandFont: String, onMenu: () -> Unit) {
        val family = remember(brandFont) { brandFontFamily(brandFont) }
        val titleFont = remember { heroTitleFontFamily() }

        Box(Modifier.fillMaxWidth().height(360.dp).background(Color(0xFF0B1218))) {
            Image(
                painterResource(R.drawable.header_couple_opt),
                null,
                Modifier
                    .align(
                        Alignment.TopCenter
                    )
                    .fillMaxWidth(0.84f)
                    .height(245.dp),
                contentScale = ContentScale.Fit
            )
            Column(
                Modifier.align(
                    Alignment.BottomCenter
                ).padding(bottom = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "KOCHEN MIT",
                    color = Color.White,
                    fontFamily = titleFont,
                    fontSize = 18.sp,
                    letterSpacing = 1.2.sp
                )
                Text(
                    "JONAS & LEA",
                    color = Color.White,
                    fontFamily = titleFont,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.4.sp
                )
            }
            // The menu button uses the same inset-then-padding order as in HomeHero, but with
            // larger padding and a 44dp button.
            IconButton(
                onClick = onMenu,
                modifier = Modifier.align(
                    Alignment.TopStart
                )
                .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(start = 24.dp, top = 18.dp)
                    .size(44.dp)
            ) { CustomBurgerIcon() }
        }
    }


/**
 * Three white bars get 6dp shorter each time (28, 22, 16dp) and are aligned to the left. With 5dp
 * gaps the icon is 3 × 2.5 + 2 × 5 = 17.5dp tall, and an IconButton centers it.
 */
@Composable
fun CustomBurgerIcon() {
        Column(
            Modifier.width(28.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                Modifier
                    .width(28.dp)
                    .height(2.5.dp)
                    .background(Color.White, RoundedCornerShape(3.dp))
            )
            Box(
                Modifier
                    .width(22.dp)
                    .height(2.5.dp)
                    .background(Color.White, RoundedCornerShape(3.dp))
            )
            Box(
                Modifier
                    .width(16.dp)
                    .height(2.5.dp)
                    .background(Color.White, RoundedCornerShape(3.dp))
            )
        }
    }

/**
 * Keeps no text state of its own: it shows query and passes every edit to onQueryChange. If the
 * caller does not write the new value back, the field keeps showing the old text. Container and
 * borders are transparent, so the enclosing Surface draws the visible card.
 */
@Composable
fun SearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier) =
        OutlinedTextField(
            query,
            onQueryChange,
            modifier
                .fillMaxWidth()
                .height(52.dp),
            leadingIcon = {
                Icon(Icons.Default.Search, null, Modifier.size(18.dp))
            },
            placeholder = {
                Text(
                    "Suchen oder Filtern",
                    color = AppTextSecondary, fontSize = 12.sp
                )
            },
            singleLine = true,
            shape = RoundedCornerShape(20.dp),
            textStyle = TextStyle(color = AppText, fontSize = 14.sp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = AppText,
                unfocusedTextColor = AppText,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = AppAccent,
                focusedBorderColor = Color.Transparent, unfocusedBorderColor = Color.Transparent,
                focusedLeadingIconColor = AppAccent, unfocusedLeadingIconColor = AppAccent
            )
        )

/**
 * The title gets weight(1f) and fills the space left after the 3dp accent bar and the 8dp gap.
 * This pushes the subtitle pill and the action to the right edge.
 */
@Composable
fun SectionTitle(title: String, subtitle: String? = null, action: (@Composable () -> Unit)? = null) =
        Column(Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 3.dp)) {
            Row(
                Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .width(3.dp)
                        .height(18.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(AppAccent)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    title,
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    color = AppText
                )
                // RoundedCornerShape(50) means 50 percent of the shape's size, so the subtitle
                // gets fully rounded pill ends.
                if (subtitle != null) Surface(
                    shape = RoundedCornerShape(50),
                    color = AppSurfaceAlt
                ) { Text(subtitle, Modifier.padding(horizontal = 10.dp, vertical = 5.dp), color = AppTextSecondary, fontSize = 10.sp) }
                // The gap is added only together with an action, so when there is none the row has
                // no empty space at its right end.
                if (action != null) {
                    Spacer(Modifier.width(8.dp)); action()
                }
            }
        }
