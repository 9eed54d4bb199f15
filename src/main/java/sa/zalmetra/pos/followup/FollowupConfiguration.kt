/*
 * Holds the enrollment state and signing key; the defaults describe a source not yet enrolled, and
 * toString hides every field.
 */
package sa.zalmetra.pos.followup

import org.json.JSONObject

data class FollowupConfiguration(val companyId:String, val privateKey:String,
    val sourceId:String="", val token:String="", val licenseHash:String="",
    val enabled:Boolean=true) {
    override fun toString():String = "FollowupConfiguration(credentials=redacted)"
    /**
     * Unlike toString, json writes the private key and token in the clear.
     */
    fun json():JSONObject = JSONObject().put("companyId",companyId).put("privateKey",privateKey)
        .put("sourceId",sourceId).put("token",token).put("licenseHash",licenseHash)
        .put("enabled",enabled)
}
