/*
 * Does the RSA and AES work for a configuration. Every operation parses its PKCS#8 private key
 * again, so that key string must be valid before any call. publicKey derives the public half, sign
 * makes RSA-PSS SHA-256 signatures, and credentials opens an envelope whose AES key is wrapped
 * with RSA.
 */
package sa.zalmetra.pos.followup

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.PSSParameterSpec
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object FollowupCrypto {
    fun privateKey(configuration: FollowupConfiguration):PrivateKey=KeyFactory.getInstance("RSA")
        .generatePrivate(PKCS8EncodedKeySpec(unbase64(configuration.privateKey)))
    fun publicKey(configuration: FollowupConfiguration):String{
        // The cast throws ClassCastException unless the parsed key is a CRT key; the public key is
        // rebuilt from its modulus and public exponent and returned in its X.509 encoding.
        val key=privateKey(configuration) as RSAPrivateCrtKey
        return b64(KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(key.modulus,key.publicExponent)).encoded)
    }
    fun sign(configuration: FollowupConfiguration, text:String):String=Signature.getInstance("SHA256withRSA/PSS").run{
        initSign(privateKey(configuration))
        // A salt length of 32 matches the SHA-256 digest size and trailer field 1 is the standard
        // one; a verifier must use the same parameters.
        setParameter(PSSParameterSpec("SHA-256","MGF1",MGF1ParameterSpec.SHA256,32,1))
        update(text.toByteArray())
        b64(sign())
    }
    // Unwraps the AES key with RSA-OAEP, then decrypts the GCM payload bound to the ticket hash
    fun credentials(configuration: FollowupConfiguration,payload:String,
        ticketHash:String):JSONObject{
        // ticketHash must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected.
        require(payload.length<=6144&&ticketHash.matches(Regex("[a-f0-9]{64}")))
        val envelope=JSONObject(payload)
        val key=Cipher.getInstance("RSA/ECB/OAEPPadding").run{
            init(Cipher.DECRYPT_MODE,privateKey(configuration),OAEPParameterSpec("SHA-256","MGF1",
                MGF1ParameterSpec.SHA256,PSource.PSpecified.DEFAULT))
            doFinal(unbase64(envelope.getString("key")))
        }
        var plain:ByteArray?=null
        try{
            val iv=unbase64(envelope.getString("iv"))
            val data=unbase64(envelope.getString("data"))
            // The key must be 32 bytes, the IV 12 bytes, and the data at least 16 bytes to hold
            // the 128-bit tag; these checks sit inside try, so the unwrapped key is zeroed even
            // when they fail.
            require(key.size==32&&iv.size==12&&data.size in 16..4096)
            plain=Cipher.getInstance("AES/GCM/NoPadding").run{
                init(Cipher.DECRYPT_MODE,SecretKeySpec(key,"AES"),GCMParameterSpec(128,iv))
                updateAAD("SMCO.followup.login.v1\n$ticketHash".toByteArray())
                doFinal(data)
            }
            // If the ticket hash or ciphertext differs from what was sealed, doFinal throws
            // AEADBadTagException and no JSON is returned.
            return JSONObject(String(plain))
        }finally{key.fill(0);plain?.fill(0)}
    }
}
