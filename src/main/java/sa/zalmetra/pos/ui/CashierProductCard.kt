/*
 * Draws one tappable product tile for the cashier grid, with a row layout or a column layout
 * depending on the active cashier design. CashierProductCard reads the design and colour scheme
 * once and passes the colours down to the private Picture and Caption helpers. It then overlays a
 * quantity badge in the top-end corner. Global SalePreferences settings decide the corner shape,
 * the caption backdrop alpha, the displayed name and whether photos are cropped or fitted. Every
 * test tag carries the product id, so each tile and each of its parts can be found on its own.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.ui.theme.CashierDesign
import sa.zalmetra.pos.ui.theme.LocalCashierDesign

/**
 * Product card for the cashier: photo + (name + price), with a top-end
 * quantity badge when the quantity is positive. The layout follows
 * [LocalCashierDesign]: [CashierDesign.MINIMAL] puts the photo and caption
 * side by side with smaller corners, the other designs stack the photo above
 * the caption, and [CashierDesign.PROFESSIONAL] adds a slight elevation.
 * All colours are [MaterialTheme] role reads.
 */
@Composable
fun CashierProductCard(
    product: ProductEntity,
    quantity: Long,
    height: Dp,
    price: Long,
    add: () -> Unit,
    fullPhoto: Boolean = SalePreferences.productPhotoFull
) {
    // The design comes from a composition local, so the card recomposes and switches layout when
    // the provided design changes.
    val design = LocalCashierDesign.current
    val colors = MaterialTheme.colorScheme
    // This one flag picks both the smaller corner radius and the side-by-side branch below.
    val minimal = design == CashierDesign.MINIMAL

    // A positive quantity gives a thicker, primary-coloured border, so items already in the sale
    // stand out. Tapping only invokes add, so the caller decides what a tap changes.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .testTag("cashier-product-${product.id}"),
        shape = if (SalePreferences.productSharpCorners) RectangleShape
        else RoundedCornerShape(if (minimal) 8.dp else 12.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        border = BorderStroke(
            width = if (quantity > 0) 1.5.dp else 0.7.dp,
            color = if (quantity > 0) colors.primary else colors.outlineVariant
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (design == CashierDesign.PROFESSIONAL) 1.dp else 0.dp
        ),
        onClick = add
    ) {
        // The block reads maxWidth and aligns the badge, so its scope provides both the incoming
        // constraints and box-style alignment.
        InterfaceBoxWithConstraints(Modifier.fillMaxSize()) {
            val textRatio = 0.4f
            // The photo takes 40% of the width, capped at the card height minus the minimal row's
            // 6dp top and bottom padding. For example, width 200dp and height 100dp give min(80,
            // 88) = 80dp, while width 300dp gives 88dp. Only the minimal branch uses this value.
            val imageWidth = (maxWidth * textRatio).coerceAtMost(height - 12.dp)

            if (minimal) {
                // Image and caption side by side in a row.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The width is fixed first, and aspectRatio with matchHeightConstraintsFirst =
                    // false derives the height from it, so the photo is a square imageWidth on
                    // each side.
                    Picture(
                        product = product,
                        fullPhoto = fullPhoto,
                        colors = colors,
                        modifier = Modifier
                            .width(imageWidth)
                            .aspectRatio(1f, matchHeightConstraintsFirst = false)
                            .clip(
                                if (SalePreferences.productSharpCorners) RectangleShape
                                else RoundedCornerShape(6.dp)
                            )
                    )
                    // The weight hands the caption all the row width left after the fixed-width
                    // photo.
                    Caption(
                        product = product,
                        colors = colors,
                        price = price,
                        modifier = Modifier.weight(1f)
                    )
                }
            } else {
                // Image above the caption block, filling the card.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Weighted children are measured after the unweighted caption, so the photo
                    // gets whatever height the caption leaves. A two-line name therefore shrinks
                    // the photo.
                    Picture(
                        product = product,
                        fullPhoto = fullPhoto,
                        colors = colors,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                    // The caption has no weight, so it keeps its natural height at the bottom of
                    // the column.
                    Caption(
                        product = product,
                        colors = colors,
                        price = price,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // The badge is declared after the layout in the same box, so it draws on top of the
            // photo. A zero or negative quantity shows no badge.
            if (quantity > 0) {
                Badge(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(7.dp)
                        .testTag("cashier-product-quantity-${product.id}"),
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary
                ) {
                    // The count is shown as the raw number, with no cap or abbreviation.
                    Text(quantity.toString())
                }
            }
        }
    }
}

/** Photo or icon fallback on a surface backdrop. */
@Composable
private fun Picture(
    product: ProductEntity,
    fullPhoto: Boolean,
    colors: ColorScheme,
    modifier: Modifier
) {
    // The surface backdrop fills any letterbox space left by a fitted photo and sits behind the
    // fallback icon.
    Box(
        modifier = modifier
            .background(colors.surface)
            .testTag("cashier-photo-${product.id}"),
        contentAlignment = Alignment.Center
    ) {
        // The value is copied to a local so that the null check can smart-cast it to non-null for
        // the call below.
        val uri = product.imageUri
        if (uri != null) {
            // Fit shows the whole photo; Crop fills the box.
            CashierPhoto(
                uri = uri,
                description = null,
                modifier = Modifier.fillMaxSize(),
                scale = if (fullPhoto) ContentScale.Fit else ContentScale.Crop
            )
        } else {
            // The fallback icon keeps a fixed 28dp size whatever the box size, tinted with primary
            // at 60% alpha.
            Icon(
                imageVector = Icons.Outlined.Inventory2,
                contentDescription = null,
                tint = colors.primary.copy(alpha = 0.6f),
                modifier = Modifier.size(28.dp)
            )
        }
    }
}

/** Name (wraps/ellipsizes) + price (never wraps) on the backdrop band. */
@Composable
private fun Caption(
    product: ProductEntity,
    colors: ColorScheme,
    price: Long,
    modifier: Modifier
) {
    // The background is applied before the padding, so the tinted band also covers the padded
    // area. Its alpha comes from SalePreferences on every composition.
    Column(
        modifier = modifier
            .testTag("cashier-caption-${product.id}")
            .background(
                colors.surfaceVariant.copy(
                    alpha = SalePreferences.modernCaptionAlpha()
                )
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The shown name comes from SalePreferences.productName rather than a field of the
        // product. It is allowed two lines and then ends in an ellipsis.
        Text(
            text = SalePreferences.productName(product),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("cashier-name-${product.id}"),
            color = colors.onSurface,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // With maxLines 1 and softWrap off, the formatted price always stays on a single line.
        Text(
            text = Money(price).format(),
            modifier = Modifier.testTag("cashier-price-${product.id}"),
            color = colors.primary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            softWrap = false
        )
    }
}
