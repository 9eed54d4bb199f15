/*
 * Shows a card that ranks products from sales rows. popularProducts builds the product list from
 * rows and invoiceIds. The search text then filters it by name, an optional revenue sort reorders
 * it, and a count limit trims it. Four remembered values (sort mode, visible count, search text
 * and selected product) drive each recomposition. Each visible product gets a bar scaled against
 * the largest value of the active metric, and tapping a product toggles its detail lines.
 * netMovements changes only the wording shown here, not the computation.
 */
package sa.zalmetra.pos.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.ProductSalesRow
import sa.zalmetra.pos.domain.popularProducts
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

@Composable
fun PopularProductsCard(
    rows: List<ProductSalesRow>,
    invoiceIds: Set<String>,
    netMovements: Boolean = false
) {
    // Starts in quantity mode, where the list keeps the order popularProducts returned.
    var sortByRevenue by remember { mutableStateOf(false) }
    // The chips only ever set 5, 10 or Int.MAX_VALUE; the last means show all, because take() with
    // a count larger than the list returns every element.
    var visibleCount by remember { mutableStateOf(5) }
    var query by remember { mutableStateOf("") }
    // Holds at most one product id; tapping the same card again sets it back to null.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Keyed on rows and invoiceIds, so typing, sorting or selecting never reruns popularProducts;
    // the query filter is applied to its result afterwards.
    val products = remember(rows, invoiceIds) { popularProducts(rows, invoiceIds) }
    // Quantities are stored in thousandths of a unit.
    fun quantity(milli: Long): String =
        BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString()
    // Case-insensitive substring match; an empty query matches every name, so the full list shows
    // at first.
    val filtered = products.filter { it.name.contains(query, ignoreCase = true) }
    // sortedByDescending is stable, so products with equal revenue keep their relative order from
    // popularProducts.
    val sorted = if (sortByRevenue) filtered.sortedByDescending { it.revenueMinor } else filtered
    // The largest value of the active metric among all matching products, not only the visible
    // ones, becomes the full-bar mark. coerceAtLeast(1) and the fallback of 1 prevent a division
    // by zero when every value is zero or nothing matches. For example, quantities 2500 and 1000
    // give bars of 1.0 and 0.4.
    val maxValue = sorted.maxOfOrNull { if (sortByRevenue) it.revenueMinor else it.quantityMilli }
        ?.coerceAtLeast(1L) ?: 1L

    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The title wording depends on netMovements.
            Text(
                tr(if (netMovements) "الأكثر مبيعًا" else "الأكثر طلبًا"),
                style = MaterialTheme.typography.titleLarge
            )
            // The subtitle describing what the figures include is also chosen by netMovements.
            Text(
                tr(
                    if (netMovements)
                        "صافي حركة الأصناف حسب الفترة والموظف والفلاتر، بعد المرتجعات بتاريخ إرجاعها."
                    else
                        "حسب الفترة والعميل والصندوق والبحث المحددين أعلاه. المبيعات المكتملة فقط؛ الفواتير المرتجعة مستبعدة."
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // The chips form two exclusive groups, metric and count, and each chip shows as
            // selected when the state equals its value.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    SelectionChip(
                        !sortByRevenue,
                        { sortByRevenue = false },
                        { Text(tr("حسب الكمية")) }
                    )
                }
                item {
                    SelectionChip(
                        sortByRevenue,
                        { sortByRevenue = true },
                        { Text(tr("حسب الإيراد")) }
                    )
                }
                item {
                    SelectionChip(
                        visibleCount == 5,
                        { visibleCount = 5 },
                        { Text(tr("5")) }
                    )
                }
                item {
                    SelectionChip(
                        visibleCount == 10,
                        { visibleCount = 10 },
                        { Text(tr("10")) }
                    )
                }
                item {
                    SelectionChip(
                        visibleCount == Int.MAX_VALUE,
                        { visibleCount = Int.MAX_VALUE },
                        { Text(tr("الكل")) }
                    )
                }
            }
            // Each edit refilters on the next recomposition; the sort mode, visible count and
            // selection are left unchanged.
            OutlinedTextField(
                query,
                { query = it },
                Modifier.fillMaxWidth(),
                label = { Text(tr("بحث في الأصناف")) },
                singleLine = true
            )
            // Shown whenever nothing survives the filter, whether the product list is empty or the
            // query matches no name.
            if (sorted.isEmpty()) {
                Text(
                    tr("لا توجد مبيعات أصناف مطابقة لهذه الفترة والفلاتر")
                )
            }
            // The index counts positions after filtering and sorting, so ranks renumber from 1 as
            // the query changes. The bar animates toward the ratio, and coerceIn keeps it within
            // 0..1 for any value, including negative ones.
            sorted.take(visibleCount).forEachIndexed { index, product ->
                val progress by animateFloatAsState(
                    ((if (sortByRevenue) product.revenueMinor else product.quantityMilli).toFloat() / maxValue)
                        .coerceIn(0f, 1f),
                    label = "popularity"
                )
                Card(
                    {
                        // Clicking another product moves the selection to it, so only one card is
                        // expanded at a time.
                        selectedId = if (selectedId == product.id) null else product.id
                    },
                    Modifier.fillMaxWidth(),
                    border = if (selectedId == product.id) {
                        // Only the selected card gets the highlight border.
                        BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                    } else null
                ) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            "${index + 1}. ${product.name}",
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The quantity is turned back into units from thousandths, so 2500 shows
                        // as 2.5, and revenue is formatted by Money from minor units.
                        Text(
                            tr(
                                "{0} وحدة • {1}",
                                quantity(product.quantityMilli),
                                Money(product.revenueMinor).format()
                            )
                        )
                        // The lambda hands the indicator the current animated value instead of a
                        // fixed number.
                        LinearProgressIndicator(
                            { progress },
                            Modifier.fillMaxWidth().height(10.dp)
                        )
                        // Detail lines appear only under the selected product, and the
                        // invoice-count wording follows netMovements.
                        if (selectedId == product.id) {
                            Text(
                                if (netMovements)
                                    tr("عدد الفواتير ذات الحركة: {0}", product.invoiceCount)
                                else
                                    tr("ظهر في {0} فاتورة مكتملة", product.invoiceCount)
                            )
                            Text(
                                tr("قيمة المبيعات بعد الخصومات وتشمل الضريبة عند تفعيلها، وليست صافي الربح."),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}
