/*
 * Shows a titled row of chips for choosing a business activity, followed by a suggestion line for
 * the current choice and a fixed note. The selection is hoisted: the caller passes the current
 * code in and gets the tapped chip's code through choose. The chips only change when the caller
 * recomposes with a new code.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.domain.BusinessActivity
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

@Composable
internal fun BusinessActivityChoice(code: String, choose: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("نوع النشاط"), style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // UNSPECIFIED gets no chip, so when code belongs to it, no chip shows as selected.
            BusinessActivity.entries.filter { it != BusinessActivity.UNSPECIFIED }.forEach {
                SelectionChip(
                    selected = it.code == code,
                    onClick = { choose(it.code) },
                    label = { Text(it.label) },
                    modifier = Modifier.testTag("business-activity-${it.code}"),
                )
            }
        }
        // The suggestion comes from BusinessActivity.read(code), not from the chip list, so this
        // line renders even when code matches no chip.
        Text(
            BusinessActivity.read(code).suggestion,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("business-activity-suggestion"),
        )
        // This fixed note goes through tr like the heading and always appears under the
        // suggestion.
        Text(
            tr("اقتراحات فقط؛ تبقى الإعدادات والصلاحيات قابلة للتعديل من أقسامها."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
