/*
 * Function object returning wall-clock epoch milliseconds wherever a ()->Long is expected.
 */
package sa.zalmetra.pos.followup

object FollowupClock:()->Long{override fun invoke()=System.currentTimeMillis()}
