/*
 * Renders a product's sale label, taken from SalePreferences.productName, on a single line at the
 * largest font size that fits the available width. The fitted style is remembered, keyed on name,
 * width, style, weight and font scale. As a result, the measuring loop runs again only when one of
 * those inputs changes.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import sa.zalmetra.pos.data.ProductEntity

// Shrinks the font in 0.5sp steps by exact measurement until the name fits on
// one line, down to a 10sp floor; if it still overflows there, it ellipsizes.
@Composable
fun SaleProductName(
    product: ProductEntity,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    fontWeight: FontWeight = FontWeight.Normal,
) {
    val name = SalePreferences.productName(product)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    InterfaceBoxWithConstraints(modifier.fillMaxWidth()) {
        // Raised to at least 1 px so that a zero-width layout still yields a valid maxWidth
        // constraint for measure.
        val maxWidthPx = with(density) { maxWidth.roundToPx() }.coerceAtLeast(1)
        // Font scale is a remember key because sp sizes measure differently when the user's system
        // text scale changes.
        val scale = density.fontScale
        val fitted = remember(name, maxWidthPx, style, fontWeight, scale) {
            // Styles without a font size start from 14sp.
            val startSize = if (style.fontSize == TextUnit.Unspecified) 14f else style.fontSize.value
            val minSize = 10f
            var size = startSize
            // Example: starting at 14sp, a name that first fits at 12sp is measured at 14, 13.5,
            // 13, 12.5 and 12. The loop never goes below 10sp, and a start size at or under 10 is
            // kept unchanged.
            while (size > minSize && measurer.measure(
                    name,
                    style = style.copy(fontSize = size.sp, fontWeight = fontWeight),
                    maxLines = 1,
                    softWrap = false,
                    constraints = Constraints(maxWidth = maxWidthPx),
                ).hasVisualOverflow
            ) size -= 0.5f
            style.copy(fontSize = size.sp, fontWeight = fontWeight)
        }
        // The ellipsis appears only when the name still overflows at the size the loop settled on.
        Text(
            name,
            color = color,
            style = fitted,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
