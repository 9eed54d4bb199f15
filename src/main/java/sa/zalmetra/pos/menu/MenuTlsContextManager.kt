/*
 * Key manager that hands the single Keystore key from MenuTls to the server side of a TLS
 * handshake and never offers a client certificate.
 */
package sa.zalmetra.pos.menu

import java.net.Socket
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.X509ExtendedKeyManager

/**
 * Must equal the alias MenuTls generates under, or the key and certificate lookups find nothing.
 */
private const val KEY_ALIAS = "smco-menu-local-tls-ec-v2"

class MenuTlsContextManager internal constructor(private val keys: KeyStore) : X509ExtendedKeyManager() {
    /**
     * Non-EC key types get null, so only EC cipher suites can use this key.
     */
    override fun chooseServerAlias(type: String?, issuers: Array<Principal>?, socket: Socket?): String? = if (type == "EC" || type == "ECDSA") KEY_ALIAS else null
    override fun getPrivateKey(alias: String?): PrivateKey = keys.getKey(KEY_ALIAS, null) as PrivateKey
    override fun getCertificateChain(alias: String?): Array<X509Certificate> = arrayOf(keys.getCertificate(KEY_ALIAS) as X509Certificate)
    override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String> = arrayOf(KEY_ALIAS)
    override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?): String? = null
    override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null
}
