/*
 * Defines five 32-unit outline vectors that CategoryIcons uses for its CAFE_ entries. Each vector
 * is one path of several stroked subpaths, passed through the private icon helper. All five are
 * built once, when the object is first accessed.
 */
package sa.zalmetra.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

object CafeCategoryVectors {
    /**
     * Each moveTo starts a separate open subpath, and only the last one is closed, so the earlier
     * strokes end in round caps instead of joining back.
     */
    val drink: ImageVector = icon("CafeDrink") {
        moveTo(6f, 8f); lineTo(25f, 8f)
        moveTo(8f, 8f); lineTo(10f, 29f); lineTo(22f, 29f); lineTo(24f, 8f)
        moveTo(18f, 15f); lineTo(21f, 3f); lineTo(27f, 2f)
        moveTo(9f, 12f); lineTo(23f, 12f)
        moveTo(16f, 16f)
        // Both curves meet at 16,23 and return to 16,16. Their control points pull the sides
        // toward x 12 and 20, which gives a symmetric drop shape.
        curveTo(12f, 20f, 12f, 23f, 16f, 23f)
        curveTo(20f, 23f, 20f, 20f, 16f, 16f)
        close()
    }

    val coffee: ImageVector = icon("CafeCoffee") {
        moveTo(6f, 11f); lineTo(24f, 11f); lineTo(24f, 21f)
        curveTo(24f, 28f, 6f, 28f, 6f, 21f)
        close()
        moveTo(24f, 13f); lineTo(27f, 13f); curveTo(32f, 13f, 32f, 22f, 24f, 22f)
        moveTo(3f, 29f); lineTo(28f, 29f)
        moveTo(13f, 7f); curveTo(8f, 2f, 17f, 0f, 16f, 5f)
        moveTo(20f, 7f); curveTo(17f, 4f, 22f, 2f, 22f, 5f)
    }

    val cake: ImageVector = icon("CafeCake") {
        moveTo(4f, 16f); lineTo(28f, 16f); lineTo(28f, 29f); lineTo(4f, 29f); close()
        moveTo(4f, 20f); curveTo(8f, 25f, 10f, 17f, 14f, 21f); curveTo(18f, 25f, 20f, 17f, 24f, 21f); lineTo(28f, 20f)
        moveTo(6f, 16f); lineTo(6f, 11f); lineTo(26f, 11f); lineTo(26f, 16f)
        moveTo(13f, 8f); curveTo(10f, 4f, 16f, 2f, 18f, 5f); curveTo(21f, 9f, 15f, 12f, 13f, 8f)
        moveTo(17f, 4f); curveTo(17f, 1f, 20f, 1f, 21f, 2f)
    }

    val burger: ImageVector = icon("CafeBurger") {
        moveTo(4f, 13f); curveTo(5f, 1f, 27f, 1f, 28f, 13f); close()
        moveTo(3f, 18f); lineTo(9f, 20f); lineTo(15f, 17f); lineTo(21f, 20f); lineTo(29f, 18f)
        moveTo(4f, 23f); lineTo(28f, 23f); lineTo(27f, 28f); lineTo(5f, 28f); close()
        // These subpaths are only 0.2 units long, so they render as dots, because the 1.8-wide
        // round caps reach 0.9 past each end.
        moveTo(12f, 9f); lineTo(12.2f, 9f); moveTo(20f, 8f); lineTo(20.2f, 8f)
    }

    val other: ImageVector = icon("CafeOther") {
        // The two cubics put their control points 18.7 units from the ends (16 ± 18.7 gives 34.7
        // and -2.7), which approximates a circle of radius 14 around 16,16.
        moveTo(30f, 16f); curveTo(30f, 34.7f, 2f, 34.7f, 2f, 16f)
        curveTo(2f, -2.7f, 30f, -2.7f, 30f, 16f); close()
        moveTo(10f, 16f); lineTo(10.2f, 16f)
        moveTo(16f, 16f); lineTo(16.2f, 16f)
        moveTo(22f, 16f); lineTo(22.2f, 16f)
    }

    // Outline-only icon: black rounded stroke, no fill.
    private fun icon(
        name: String,
        draw: PathBuilder.() -> Unit
    ): ImageVector =
        ImageVector.Builder(name, 32.dp, 32.dp, 32f, 32f).addPath(
            pathData = PathBuilder().apply(draw).nodes,
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathFillType = DefaultFillType
        ).build()
}
