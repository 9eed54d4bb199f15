/*
 * Requests a pairing URL from the followup service and publishes it to Compose state.
 */
package sa.zalmetra.pos.followup

import androidx.compose.runtime.MutableState

internal suspend fun loadFollowupUrl(service: FollowupService, actor: String, urlState: MutableState<String?>) {
    val url = service.pair(actor)
    urlState.value = url
}
