// Stand-in for androidx.compose.ui:ui-text-google-fonts, which no registry serves: the called members only.
// A family resolves to the font that the app ships under the family's name in res/font ("Nunito Sans" ->
// R.font.nunito_sans); nothing is downloaded.
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.res.ResourcesCompat

class GoogleFont(val name: String) {
    class Provider(val providerAuthority: String, val providerPackage: String, val certificates: Int)
}

/**
 * fontProvider is ignored and the font loads blocking from res/font; the library loads through
 * that provider asynchronously.
 */
fun Font(
    googleFont: GoogleFont,
    fontProvider: GoogleFont.Provider,
    weight: FontWeight = FontWeight.W400,
    style: FontStyle = FontStyle.Normal
): androidx.compose.ui.text.font.Font = ShippedFont(googleFont, weight, style)

private class ShippedFont(
    val googleFont: GoogleFont,
    override val weight: FontWeight,
    override val style: FontStyle
) : AndroidFont(FontLoadingStrategy.Blocking, ShippedFontLoader, FontVariation.Settings()) {
    override fun toString() = "Font(${googleFont.name}, $weight, $style)"
}

private object ShippedFontLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface? {
        val name = (font as ShippedFont).googleFont.name.lowercase().replace(' ', '_')
        val id = context.resources.getIdentifier(name, "font", context.packageName)
        return if (id == 0) null else ResourcesCompat.getFont(context, id)
    }

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface? = loadBlocking(context, font)
}
