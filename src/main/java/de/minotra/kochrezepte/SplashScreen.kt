/*
 * Shows the app's splash screen: a full-screen brand background brush with one centred column
 * holding the logo image and a two-line bold wordmark in the display font. Text colour follows the
 * theme, chosen by comparing the current background colour with LightBackground.
 */
package de.minotra.kochrezepte

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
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

@Composable
fun AppSplashScreen(brandFont: String) {
    // remember keeps the font family across recompositions, so heroTitleFontFamily() is called
    // once while this composable stays in the composition.
    val brandDisplayFont = remember { heroTitleFontFamily() }
    // Only an exact match with LightBackground counts as light; any other background, dark or
    // custom, gets white text.
    val isLightTheme = MaterialTheme.colorScheme.background == LightBackground
    val logoTextColor = if (isLightTheme) LightText else Color.White
    val logoSecondaryTextColor = if (isLightTheme) LightTextSecondary else Color.White.copy(alpha = 0.82f)

    // The inset padding comes after the background modifier, so the brush also fills the area
    // behind the system bars while the content stays inside the safe drawing area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appScreenBackgroundBrush())
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.Center
    ) {
        // offset moves the drawn content 52dp up without changing its measured size, so the Box
        // still centres the column and the result sits slightly above centre.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp)
                .offset(y = (-52).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The image is 90% of the padded column width, and its height is that width divided by
            // 1.46; for example, 300dp wide gives about 205dp tall.
            Image(
                painter = painterResource(R.drawable.app_logo_opt),
                contentDescription = "Lena und Tom",
                modifier = Modifier
                    .fillMaxWidth(0.90f)
                    .aspectRatio(1.46f),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(26.dp))

            // The line height is 3sp above the font size here, and also in the larger second line.
            Text(
                text = "KOCHEN MIT",
                color = logoTextColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = brandDisplayFont,
                letterSpacing = 0.8.sp,
                textAlign = TextAlign.Center,
                lineHeight = 25.sp
            )

            // The 2dp gap keeps both lines close together so they read as one wordmark.
            Spacer(modifier = Modifier.height(2.dp))

            Text(
                text = "LENA & TOM",
                color = logoTextColor,
                fontSize = 27.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = brandDisplayFont,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 30.sp
            )
        }
    }
}
