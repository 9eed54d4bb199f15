/*
 * Turns a per-product span rule into the index-based form that a lazy grid calls. It passes the
 * grid's span scope through unchanged, so the rule can still read the line span limits.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import sa.zalmetra.pos.data.ProductEntity

internal class ProductPaneSpanFunction(
    private val span: (LazyGridItemSpanScope, ProductEntity) -> GridItemSpan,
    private val items: List<ProductEntity>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        return span(scope, items[index])
    }
}
