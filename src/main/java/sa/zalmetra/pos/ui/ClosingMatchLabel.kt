/*
 * Shows a closing match's label, passed through tr, as padded text in whatever color the caller
 * gives.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.domain.ClosingMatch
import sa.zalmetra.shared.tr

@Composable
fun ClosingMatchLabel(match: ClosingMatch, color: Color) {
    Text(
        tr(match.label),
        Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = color,
    )
}
