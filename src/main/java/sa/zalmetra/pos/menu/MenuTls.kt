/*
 * Builds the local menu's TLS server identity: an EC P-256 key pair in the Android Keystore with a
 * self-signed certificate. That certificate backs both a SHA-256 fingerprint and an SSLContext.
 * Every public call goes through store(), so the key is generated only when the alias is absent
 * and later calls reuse it.
 */
package sa.zalmetra.pos.menu

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javax.net.ssl.SSLContext
import javax.security.auth.x500.X500Principal

object MenuTls {
    private const val alias = "smco-menu-local-tls-ec-v2"
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
        if (!containsAlias(alias)) KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            // Validity starts 86,400,000 ms (one day) back and ends 315,360,000,000 ms ahead,
            // which is 3,650 days.
            initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512).setCertificateSubject(X500Principal("CN=SMCO Local Menu")).setCertificateSerialNumber(BigInteger.ONE).setCertificateNotBefore(Date(System.currentTimeMillis()-86_400_000L)).setCertificateNotAfter(Date(System.currentTimeMillis()+315_360_000_000L)).build())
            generateKeyPair()
        }
    }
    /**
     * Lowercase hex of the SHA-256 of the encoded certificate, always 64 characters, stable while
     * the key exists.
     */
    fun fingerprint(): String = MessageDigest.getInstance("SHA-256").digest(store().getCertificate(alias).encoded).joinToString("") { "%02x".format(it) }
    fun context(): SSLContext {
        val manager = MenuTlsContextManager(store())
        // Trust managers are passed as null, so the platform defaults apply.
        return SSLContext.getInstance("TLSv1.2").apply { init(arrayOf(manager), null, SecureRandom()) }
    }
}
