/*
 * Session identity and rights, serialisable to JSON, where a rights check is exact list
 * membership.
 */
package sa.zalmetra.pos.followup

import org.json.JSONArray
import org.json.JSONObject

/** هوية الجلسة وحقوقها. */
data class FollowupPrincipal(val id: String, val stamp: String, val rights: List<String>) {
    fun json(): JSONObject = JSONObject().put("userId", id).put("stamp", stamp).put("rights", JSONArray(rights))
    fun has(right: String) = right in rights
}
