/*
 * Shows a product's display name as plain text; the RowScope receiver limits it to row content.
 */
package sa.zalmetra.pos.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.displayName

@Composable
internal fun RowScope.ProductLabel(product: ProductEntity) {
    Text(product.displayName)
}
