/*
 * Shows a translated note about Play updates and a button that opens the app's store listing.
 */
package sa.zalmetra.shared

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun PlayUpdatesControl(context: Context) {
    Text(tr("التحديثات متاحة عبر Google Play"))
    TextButton(onClick = { DistributionUpdates.openStore(context) }) { Text(tr("تحديث من متجر Play")) }
}
