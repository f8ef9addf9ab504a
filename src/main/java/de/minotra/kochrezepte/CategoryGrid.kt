/*
 * Shows recipe categories as a horizontally scrolling row of tappable picture tiles, and draws
 * matching line-art icons on a Canvas. CategoryGrid gets each tile's drawable from
 * categoryImageRes and passes a tapped category string back through onCategory. CategoryLineIcon
 * picks its shapes by the same exact string match. A name that matches no branch gets a default:
 * the noodle picture in categoryImageRes, or a circle with a cross in CategoryLineIcon.
 */
package de.minotra.kochrezepte

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun CategoryGrid(categories: List<String>, onCategory: (String) -> Unit) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(horizontal = 18.dp)
    ) {
        // The category string itself is the item key, so the list must not hold duplicate names:
        // LazyRow requires unique keys.
        items(categories, key = { it }) { category ->
            Column(
                modifier = Modifier.clickable { onCategory(category) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(categoryImageRes(category)),
                    contentDescription = category
                )
                Text(category)
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive. Any other value, the empty string included, falls back to
 * the noodle picture, so painterResource always receives an existing drawable id.
 */
fun categoryImageRes(category: String): Int = when (category) {
    "Kartoffelgerichte" -> R.drawable.cat_kartoffelgerichte_opt
    "Asiatisch" -> R.drawable.cat_asiatisch_opt
    "Nudelgerichte" -> R.drawable.cat_nudelgerichte_opt
    "Airfryer" -> R.drawable.cat_airfryer_opt
    "Süßspeisen" -> R.drawable.cat_suessspeisen_opt
    "Aufläufe" -> R.drawable.cat_auflaeufe_opt
    "Eintöpfe" -> R.drawable.cat_eintoepfe_opt
    "Reisgerichte" -> R.drawable.cat_reisgerichte_opt
    "Drinks" -> R.drawable.cat_drinks_opt
    else -> R.drawable.cat_nudelgerichte_opt
}

/**
 * The icon has no size of its own; w and h come from the canvas size that the caller's modifier
 * sets. On a non-square canvas the shapes stretch, because x scales by w and y by h, while radii
 * and corner radii use only w.
 */
@Composable
fun CategoryLineIcon(category: String, modifier: Modifier = Modifier, color: Color) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Stroke widths are fixed in dp and are not scaled by w or h, so lines keep the same
        // thickness at every icon size.
        val stroke = 2.2.dp.toPx()
        val thin = 1.8.dp.toPx()
        // Coordinates are fractions of the canvas size
        fun DrawScope.line(x1: Float, y1: Float, x2: Float, y2: Float, width: Float = stroke) {
            // On a 48 by 48 px canvas, line(0.30f, 0.74f, 0.70f, 0.74f) runs from (14.4, 35.52) to
            // (33.6, 35.52).
            drawLine(color, Offset(w * x1, h * y1), Offset(w * x2, h * y2), strokeWidth = width, cap = StrokeCap.Round)
        }
        when (category) {
            "Kartoffelgerichte" -> {
                // The oval is drawn as an outline, but the three circles have no Stroke style, so
                // they are drawn filled as dots.
                drawOval(color, topLeft = Offset(w * 0.22f, h * 0.22f), size = Size(w * 0.56f, h * 0.58f), style = Stroke(stroke))
                drawCircle(color, radius = w * 0.028f, center = Offset(w * 0.40f, h * 0.43f))
                drawCircle(color, radius = w * 0.026f, center = Offset(w * 0.60f, h * 0.57f))
                drawCircle(color, radius = w * 0.022f, center = Offset(w * 0.52f, h * 0.33f))
            }
            "Asiatisch" -> {
                // The arc starts at 0 degrees, the right end, and sweeps 180 degrees clockwise,
                // which covers the lower half. With useCenter false it stays an open curve.
                drawArc(color, 0f, 180f, false, topLeft = Offset(w * 0.17f, h * 0.42f), size = Size(w * 0.66f, h * 0.40f), style = Stroke(stroke))
                line(0.30f, 0.74f, 0.70f, 0.74f, thin)              // Schälchen-Fuss
                line(0.22f, 0.16f, 0.72f, 0.48f, thin)              // Stäbchen 1
                line(0.33f, 0.10f, 0.79f, 0.40f, thin)              // Stäbchen 2
            }
            "Nudelgerichte" -> {
                drawOval(color, topLeft = Offset(w * 0.14f, h * 0.35f), size = Size(w * 0.72f, h * 0.40f), style = Stroke(stroke))
                line(0.32f, 0.45f, 0.65f, 0.62f, thin)              // Spaghetti
                line(0.30f, 0.54f, 0.62f, 0.68f, thin)
                line(0.39f, 0.40f, 0.69f, 0.54f, thin)
                line(0.74f, 0.18f, 0.74f, 0.52f, thin)
                line(0.67f, 0.18f, 0.67f, 0.48f, thin)
            }
            "Airfryer" -> {
                drawRoundRect(color, topLeft = Offset(w * 0.25f, h * 0.13f), size = Size(w * 0.50f, h * 0.72f), cornerRadius = CornerRadius(w * 0.10f, w * 0.10f), style = Stroke(stroke))
                drawCircle(color, radius = w * 0.035f, center = Offset(w * 0.50f, h * 0.28f))
                line(0.36f, 0.48f, 0.64f, 0.48f, thin)
                line(0.40f, 0.62f, 0.60f, 0.62f, thin)
            }
            "Süßspeisen" -> {
                // The first four thick lines share endpoints at (0.30, 0.34) and (0.72, 0.46),
                // forming a closed wedge that stands on a wider base line.
                line(0.22f, 0.72f, 0.76f, 0.72f)
                line(0.30f, 0.34f, 0.30f, 0.72f)
                line(0.30f, 0.34f, 0.72f, 0.46f)
                line(0.72f, 0.46f, 0.72f, 0.72f)
                line(0.30f, 0.34f, 0.56f, 0.24f, thin)
                drawCircle(color, radius = w * 0.05f, center = Offset(w * 0.57f, h * 0.20f))
            }
            "Aufläufe" -> {
                drawRoundRect(color, topLeft = Offset(w * 0.18f, h * 0.30f), size = Size(w * 0.64f, h * 0.44f), cornerRadius = CornerRadius(w * 0.08f, w * 0.08f), style = Stroke(stroke))
                // The short side lines end exactly on the rectangle's left and right edges at 0.18
                // and 0.82, so they join its outline.
                line(0.10f, 0.46f, 0.18f, 0.46f)
                line(0.82f, 0.46f, 0.90f, 0.46f)
                // Käse-Highlights
                drawCircle(color, radius = w * 0.045f, center = Offset(w * 0.37f, h * 0.49f))
                drawCircle(color, radius = w * 0.04f, center = Offset(w * 0.58f, h * 0.58f))
                drawCircle(color, radius = w * 0.035f, center = Offset(w * 0.62f, h * 0.41f))
            }
            "Eintöpfe" -> {
                drawRoundRect(color, topLeft = Offset(w * 0.20f, h * 0.37f), size = Size(w * 0.60f, h * 0.38f), cornerRadius = CornerRadius(w * 0.08f, w * 0.08f), style = Stroke(stroke))
                // These side lines likewise meet the rectangle's edges at 0.20 and 0.80.
                line(0.12f, 0.48f, 0.20f, 0.48f)
                line(0.80f, 0.48f, 0.88f, 0.48f)
                line(0.33f, 0.28f, 0.67f, 0.28f, thin)
                line(0.50f, 0.18f, 0.50f, 0.28f, thin)
                line(0.40f, 0.08f, 0.36f, 0.20f, thin)
                line(0.60f, 0.08f, 0.56f, 0.20f, thin)
            }
            "Reisgerichte" -> {
                drawArc(color, 0f, 180f, false, topLeft = Offset(w * 0.18f, h * 0.38f), size = Size(w * 0.64f, h * 0.40f), style = Stroke(stroke))
                // The inner arc runs from 195 to 345 degrees across the top, drawn with the
                // thinner stroke.
                drawArc(color, 195f, 150f, false, topLeft = Offset(w * 0.25f, h * 0.23f), size = Size(w * 0.50f, h * 0.30f), style = Stroke(thin))
                line(0.34f, 0.75f, 0.66f, 0.75f, thin)
            }
            "Drinks" -> {
                // The rim spans 0.30 to 0.70 and the base only 0.38 to 0.62, so the sides slant
                // inward.
                line(0.30f, 0.24f, 0.38f, 0.80f)            // Glas-Trapez
                line(0.70f, 0.24f, 0.62f, 0.80f)
                line(0.38f, 0.80f, 0.62f, 0.80f)
                line(0.30f, 0.24f, 0.70f, 0.24f)
                line(0.58f, 0.12f, 0.48f, 0.56f, thin)            // Strohhalm
                line(0.58f, 0.12f, 0.76f, 0.12f, thin)
            }
            else -> {
                // The cross arms reach 0.18 from the centre, which is less than the 0.28 radius,
                // so they stay inside the circle.
                drawCircle(color, radius = w * 0.28f, center = Offset(w * 0.5f, h * 0.5f), style = Stroke(stroke))
                line(0.50f, 0.32f, 0.50f, 0.68f)
                line(0.32f, 0.50f, 0.68f, 0.50f)
            }
        }
    }
}
