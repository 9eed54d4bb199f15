/*
 * Stand-in for the device's Android Keystore under Robolectric, which has none: a JCA provider
 * named "AndroidKeyStore" with a KeyStore that holds secret stored in memory for the process and a
 * KeyGenerator (AES) that, like the device's, stores the key it makes under the alias of the
 * KeyGenParameterSpec, and a KeyPairGenerator (EC) that stores the pair with a self-signed
 * certificate made from the spec's subject, serial and validity (the menu bridge's TLS identity).
 * install() registers it once per process.
 */
package sa.zalmetra.stubs

import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    private val stored = ConcurrentHashMap<String, Key>()
    private val certificates = ConcurrentHashMap<String, Certificate>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
        put("KeyPairGenerator.EC", PairGenerator::class.java.name)
    }

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = certificates[alias]?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = certificates[alias]
        /**
         * Creation dates are not kept: this gives null for every alias, whereas the Android
         * Keystore reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Only the key is stored and the chain passed in is ignored, unlike the Android Keystore,
         * which keeps the certificate chain with the key entry.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { stored[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        /**
         * Certificate-only entries are refused here, while the Android Keystore accepts trusted
         * certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { stored.remove(alias); certificates.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        // Read by reflection: the spec may come from another Robolectric sandbox's class loader.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
        }
        override fun engineGenerateKey(): SecretKey {
            // The key is a plain SecretKeySpec whose bytes can be read back, whereas a key made in
            // the Android Keystore keeps its material inside the keystore and gives no encoding.
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            stored[alias] = key
            return key
        }
    }

    class PairGenerator : KeyPairGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = Unit
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params }

        // The spec's getters are read by reflection, as in Generator.
        override fun generateKeyPair(): KeyPair {
            val params = checkNotNull(spec)
            fun read(name: String): Any? = params.javaClass.getMethod(name).invoke(params)
            val alias = read("getKeystoreAlias") as String
            val curve = (read("getAlgorithmParameterSpec") as? ECGenParameterSpec)?.name ?: "secp256r1"
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()
            val subject = X500Name((read("getCertificateSubject") as X500Principal).name)
            val certificate = JcaX509CertificateConverter().getCertificate(
                JcaX509v3CertificateBuilder(
                    subject,
                    read("getCertificateSerialNumber") as BigInteger,
                    read("getCertificateNotBefore") as Date,
                    read("getCertificateNotAfter") as Date,
                    subject,
                    pair.public,
                ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)),
            )
            stored[alias] = pair.private
            certificates[alias] = certificate
            return pair
        }
    }
}
