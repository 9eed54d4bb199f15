/*
 * Holds shared composable lambdas for button content. Three of them place an 18 dp icon, a 6 dp
 * gap and a label in the row, and one draws nothing. Each is a top-level val, built once.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import sa.zalmetra.shared.tr

/**
 * The empty body renders nothing, for a slot that needs some composable but should show no
 * content.
 */
@androidx.compose.runtime.Stable
internal val lambda1800837182: @Composable () -> Unit = {}

/**
 * The icon gets no content description, so only the label text describes the button, and maxLines
 * = 2 caps a long label at two lines.
 */
@androidx.compose.runtime.Stable
internal val lambdaNeg1648724538: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Print, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp))
            Text(tr("إعادة الطباعة"), maxLines = 2)
}

@androidx.compose.runtime.Stable
internal val lambdaNeg243954659: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Translate, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp))
            Text(tr("طباعة بالإنجليزية"), maxLines = 2)
}

@androidx.compose.runtime.Stable
internal val lambdaNeg509196395: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp))
            Text(tr("فاتورة جديدة"), maxLines = 2)
}
