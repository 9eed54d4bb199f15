/*
 * Holds shared composable lambdas that each show one fixed label passed through tr, and each is
 * built once as a top-level val.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import sa.zalmetra.shared.tr

@androidx.compose.runtime.Stable
internal val lambda339741698: @Composable RowScope.() -> Unit = { Text(tr("حفظ السعر")) }

@androidx.compose.runtime.Stable
internal val lambdaNeg1898315117: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

/**
 * Unlike its neighbours, this is typed as a plain composable without RowScope, so it suits a slot
 * that takes no row receiver.
 */
@androidx.compose.runtime.Stable
internal val lambdaNeg600429379: @Composable () -> Unit = { Text(tr("سعر الوحدة")) }

@androidx.compose.runtime.Stable
internal val lambda149049832: @Composable RowScope.() -> Unit = { Text(tr("استعادة سعر الصنف الأصلي")) }
