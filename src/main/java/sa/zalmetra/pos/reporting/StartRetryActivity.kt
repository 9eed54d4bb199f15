/*
 * Launches the given intent as an activity through the service's application context, not an
 * activity context.
 */
package sa.zalmetra.pos.reporting

import android.content.Intent
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.startRetryActivity(service: ClosingReportService, intent: Intent) {
    service.appContext.startActivity(intent)
}
