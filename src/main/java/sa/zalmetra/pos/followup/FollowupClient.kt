/*
 * Sends requests to the followup service and enrolls this device with it. Every request goes
 * through call, which adds the api/source/ prefix to the action and attaches the configuration's
 * token when a configuration is given. enroll signs a proof with the configuration's private key
 * and posts it without a token. It returns a copy of the configuration holding the issued source
 * id and token, and publish needs that token, so enroll must succeed first.
 */
package sa.zalmetra.pos.followup

import java.time.Instant
import org.json.JSONObject

class FollowupClient(private val transport: FollowupTransport = FollowupHttp()) {
    suspend fun call(method: String, action:String, config: FollowupConfiguration?,
        body: JSONObject? = null): String = transport.request(method,"api/source/$action",
        config?.token,body)
    suspend fun enroll(config: FollowupConfiguration, code:String, device: String,
        name:String, now:Long): FollowupConfiguration {
        val nonce = randomToken()
        val licenseHash = sha256(code)
        // Proof of key possession: signed over the license hash, company, slot, time and nonce
        val proof = FollowupCrypto.sign(config, listOf("SMCO.followup.enroll.v1",licenseHash,config.companyId,
            1,now,nonce).joinToString("\n"))
        val body = JSONObject().put("licenseCode",code).put("deviceId",device)
            .put("companyId",config.companyId).put("slot",1)
            .put("name",name.take(120)).put("at",now).put("nonce",nonce)
            .put("publicKey",FollowupCrypto.publicKey(config)).put("proof",proof)
        // Passing null sends no token; if the reply lacks sourceId or token, getString throws and
        // no configuration is returned.
        val response = JSONObject(call("POST","enroll",null,body))
        return config.copy(sourceId = response.getString("sourceId"),
            token = response.getString("token"), licenseHash = licenseHash, enabled = true)
    }
    suspend fun publish(config: FollowupConfiguration, user: FollowupPrincipal,
        fileId:String, data: JSONObject, at:Long) {
        // The size is measured on the serialized JSON bytes before any request is built; a larger
        // payload fails with IllegalArgumentException and nothing is sent.
        require(data.toString().toByteArray().size <= 7340032)
        call("PUT","file",config,JSONObject().put("userId",user.id)
            .put("stamp",user.stamp).put("fileId",fileId)
            .put("generatedAt",Instant.ofEpochMilli(at).toString()).put("data",data))
    }
}
