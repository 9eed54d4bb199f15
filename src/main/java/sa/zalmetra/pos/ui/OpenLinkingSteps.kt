/*
 * Opens renewal linking for the user and returns text prompting completion.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import sa.zalmetra.shared.tr

internal suspend fun openLinkingSteps(context: Context, userId: String): String {
    renewalOpenLinking(context, userId)
    return tr("أكمل خطوات الربط")
}
