/*
 * Abstracts one suspending request that returns its response as text; token and body may be null.
 */
package sa.zalmetra.pos.followup

import org.json.JSONObject

interface FollowupTransport {
    suspend fun request(method: String, path: String, token: String?, body: JSONObject?): String
}
