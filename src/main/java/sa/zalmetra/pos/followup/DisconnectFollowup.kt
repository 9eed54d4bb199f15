/*
 * Disconnects the actor from the followup service, then clears the shown URL.
 */
package sa.zalmetra.pos.followup

import androidx.compose.runtime.MutableState

internal suspend fun disconnectFollowup(service: FollowupService, actor: String, urlState: MutableState<String?>) {
    service.disconnect(actor)
    urlState.value = null
}
