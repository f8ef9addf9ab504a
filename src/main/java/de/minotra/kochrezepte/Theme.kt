package de.minotra.kochrezepte

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont

val DarkBackground = Color(0xFF09131D)
val DarkSurface = Color(0xFF14181B)
val DarkSurfaceAlt = Color(0xFF1A1F23)
val DarkAccent = Color(0xFFFFA126)
val DarkText = Color(0xFFF4F5F6)
val DarkTextSecondary = Color(0xFFC2C6C9)
val DarkBorder = Color(0xFF3A3F43)

/**
 * LightBackground also marks the light theme: the brush and both panel colours test the current
 * scheme's background for exact equality with it, so a light scheme with any other background gets
 * the dark variants.
 */
val LightBackground = Color(0xFFF5F3ED)
val LightSurface = Color(0xFFFFFEFA)
val LightSurfaceAlt = Color(0xFFE8EEE6)
val LightAccent = Color(0xFF5F7562)
val LightText = Color(0xFF263129)
val LightTextSecondary = Color(0xFF6A746C)
val LightBorder = Color(0xFFC9D1C8)

// The light theme is recognised by its background colour.
@Composable
fun appScreenBackgroundBrush(): Brush {
    val isLight = MaterialTheme.colorScheme.background == LightBackground
    return if (isLight) {
        // The four colours are spread evenly down the height, at 0, one third, two thirds and the
        // bottom.
        Brush.verticalGradient(
            listOf(
                LightSurface,
                Color(0xFFF8F6F1),
                Color(0xFFF0F1EB),
                Color(0xFFE8ECE5)
            )
        )
    } else {
        // DarkBackground is listed twice, so the top third stays solid before the gradient shifts.
        Brush.verticalGradient(
            listOf(
                DarkBackground,
                DarkBackground,
                Color(0xFF0A1520),
                Color(0xFF0B1722)
            )
        )
    }
}

/**
 * Fonts are downloaded at runtime through the Google Play services font provider, which the
 * certificate array lets the system verify.
 */
val GoogleFontsProvider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs
)

fun brandFontFamily(brandFont: String): FontFamily {
    return FontFamily(
        Font(
            googleFont = GoogleFont("Nunito Sans"),
            fontProvider = GoogleFontsProvider
        )
    )
}

/**
 * Gives the same family name that brandFontFamily loads, for display.
 */
fun brandFontLabel(brandFont: String): String {
    return "Nunito Sans"
}

fun heroTitleFontFamily(): FontFamily {
    return FontFamily(
        Font(
            googleFont = GoogleFont("Oswald"),
            fontProvider = GoogleFontsProvider
        )
    )
}

/**
 * These getters read the ambient MaterialTheme, so they only work inside composition and follow
 * whichever colour scheme is active.
 */
val AppBackground: Color
    @Composable get() = MaterialTheme.colorScheme.background
val AppSurface: Color
    @Composable get() = MaterialTheme.colorScheme.surface
val AppSurfaceAlt: Color
    @Composable get() = MaterialTheme.colorScheme.surfaceVariant
val AppAccent: Color
    @Composable get() = MaterialTheme.colorScheme.primary
val AppText: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface
val AppTextSecondary: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
val AppBorder: Color
    @Composable get() = MaterialTheme.colorScheme.outline
val AppPanelSurface: Color
    /**
     * The light panel is almost opaque, while the dark panel lays black at 30% alpha over the
     * background, so the gradient still shows through.
     */
    @Composable get() = if (MaterialTheme.colorScheme.background == LightBackground) LightSurface.copy(alpha = 0.98f) else Color.Black.copy(alpha = 0.30f)
val AppPanelSurfaceStrong: Color
    @Composable get() = if (MaterialTheme.colorScheme.background == LightBackground) Color(0xFFE6ECE4) else Color.Black.copy(alpha = 0.34f)
