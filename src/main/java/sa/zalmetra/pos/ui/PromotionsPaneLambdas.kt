/*
 * Holds prebuilt composable lambdas for the promotions pane, each drawing one text passed through
 * tr. As vals of an object, each lambda is created once and the same instance is passed on every
 * recomposition. The receiver decides where each one fits: RowScope lambdas suit row content slots
 * such as a button's, the LazyItemScope one suits a lazy list item, and plain lambdas suit label
 * or title slots.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

// extracted composable lambdas
internal object PromotionsPaneLambdas {
    internal val newOffer: @Composable RowScope.() -> Unit = { Text(tr("عرض جديد")) }
    /**
     * Shown as a list item when the list of offers is empty.
     */
    internal val noOffers: @Composable LazyItemScope.() -> Unit = { Text(tr("لا توجد عروض")) }
    internal val edit: @Composable RowScope.() -> Unit = { Text(tr("تعديل")) }
    /**
     * The color is read from the theme at composition time, so it follows the current color
     * scheme.
     */
    internal val deleteOfferError: @Composable RowScope.() -> Unit = { Text(tr("حذف العرض"), color = MaterialTheme.colorScheme.error) }
    internal val delete: @Composable RowScope.() -> Unit = { Text(tr("حذف")) }
    internal val cancel: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }
    /**
     * Shows the same text as deleteOfferError but without a receiver or the error color, so it
     * fits slots that take a plain lambda.
     */
    internal val deleteOfferText: @Composable () -> Unit = { Text(tr("حذف العرض")) }
    internal val saveOffer: @Composable RowScope.() -> Unit = { Text(tr("حفظ العرض")) }
    /**
     * Shows the same text as cancel.
     */
    internal val cancelSave: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }
    internal val offerSetup: @Composable () -> Unit = { Text(tr("إعداد العرض")) }
    internal val offerName: @Composable () -> Unit = { Text(tr("اسم العرض")) }
    internal val percentSign: @Composable () -> Unit = { Text(tr("نسبة %")) }
    internal val amountPerUnit: @Composable () -> Unit = { Text(tr("مبلغ لكل وحدة")) }
    internal val discountValue: @Composable () -> Unit = { Text(tr("قيمة الخصم")) }
    internal val specificItems: @Composable () -> Unit = { Text(tr("أصناف محددة")) }
    internal val specificCategories: @Composable () -> Unit = { Text(tr("أقسام محددة")) }
    internal val search: @Composable () -> Unit = { Text(tr("بحث")) }
}
