/*
 * Holds shared composable lambdas that each show one fixed label passed through tr. Because they
 * are top-level vals they are built once, and @Stable tells Compose they are stable values.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import sa.zalmetra.shared.tr

@androidx.compose.runtime.Stable
internal val lambdaNeg326382393: @Composable RowScope.() -> Unit = { Text(tr("حذف جميع الفواتير والحركات والتقارير")) }

@androidx.compose.runtime.Stable
internal val lambdaNeg71872770: @Composable RowScope.() -> Unit = { Text(tr("حذف جميع الأصناف والأقسام")) }

@androidx.compose.runtime.Stable
internal val lambdaNeg1486838712: @Composable RowScope.() -> Unit = { Text(tr("تأكيد الحذف النهائي")) }

@androidx.compose.runtime.Stable
internal val lambda1274328357: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

/**
 * This one has no RowScope receiver, so it fits a slot typed as a plain composable.
 */
@androidx.compose.runtime.Stable
internal val lambda826976591: @Composable () -> Unit = { Text(tr("تأكيد الحذف")) }
