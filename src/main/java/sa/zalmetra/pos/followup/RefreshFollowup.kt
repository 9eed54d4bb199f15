/*
 * Asks the followup service to refresh on behalf of the given actor.
 */
package sa.zalmetra.pos.followup

internal suspend fun refreshFollowup(service: FollowupService, actor: String) {
    service.refresh(actor)
}
