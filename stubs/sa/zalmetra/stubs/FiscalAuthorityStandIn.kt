/*
 * Stand-in for the fiscal authority's e-invoicing gateway, served over HTTPS on loopback with a
 * self-signed certificate that use() makes the run trust (and points ZatcaEnvironment at through
 * its HOST property). It answers what the app's onboarding and dispatch send, computed from each
 * request:
 *   POST  {env}/compliance                 CSR + OTP -> compliance certificate (CSR subject, key, SAN)
 *   POST  {env}/compliance/invoices        checks a signed sample, records its kind for the request id
 *   POST  {env}/production/csids           all sample kinds of the SAN's T passed -> unit certificate, same key
 *   PATCH {env}/production/csids           unit certificate + OTP + new CSR -> renewed certificate
 *   POST  {env}/invoices/reporting/single  simplified invoice  -> REPORTED
 *   POST  {env}/invoices/clearance/single  standard invoice    -> CLEARED with the invoice echoed
 * An invoice passes when its hash (C14N 1.1 without UBLExtensions, cac:Signature and the QR
 * reference, SHA-256) equals invoiceHash and the signed DigestValue, its ECDSA signature over that
 * hash verifies with the key of the authenticated certificate, its QR carries the seller VAT, hash,
 * signature and key, the seller's VAT is the certificate's, the seller address is complete
 * (BR-KSA-09), and its ICV/PIH continue the unit's chain. Otherwise: HTTP 400 with status ERROR.
 * So an invoice signed under a unit certificate that has since been replaced (a lapsed one, after
 * the unit was linked again) is refused. Certificates are valid for [lifetime] from their issue.
 * JDK's HttpURLConnection refuses PATCH (Android's accepts it): use() allows it once per run, which
 * needs --add-opens java.base/java.net (pom argLine).
 */
package sa.zalmetra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathFactory
import org.apache.xml.security.Init
import org.apache.xml.security.c14n.Canonicalizer
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.RFC4519Style
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element

class FiscalAuthorityStandIn : AutoCloseable {
    private val bc = BouncyCastleProvider()
    private val random = SecureRandom()
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val authority = X500Name("CN=127.0.0.1, O=Fiscal authority stand-in")
    private val tlsCertificate: X509Certificate = run {
        val names = GeneralNames(arrayOf(GeneralName(GeneralName.iPAddress, "127.0.0.1"), GeneralName(GeneralName.dNSName, "localhost")))
        val holder = X509v3CertificateBuilder(authority, BigInteger.ONE, Date(System.currentTimeMillis() - DAY), Date(System.currentTimeMillis() + 365 * DAY),
            authority, SubjectPublicKeyInfo.getInstance(keys.public.encoded))
            .addExtension(Extension.subjectAlternativeName, false, names)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(holder.encoded)) as X509Certificate
    }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    private class Credential(val certificate: X509Certificate, val secret: String, val requestId: String, val production: Boolean)
    private val credentials = ConcurrentHashMap<String, Credential>()
    private val passed = ConcurrentHashMap<String, MutableSet<String>>()
    private val chains = ConcurrentHashMap<String, Pair<Long, String>>()

    val port: Int get() = server.address.port

    /** How long the certificates it issues stay valid, in milliseconds: a year. */
    @Volatile var lifetime: Long = 365 * DAY

    init {
        Init.init()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("tls", keys.private, CharArray(0), arrayOf(tlsCertificate))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/e-invoicing/") { exchange -> runCatching { handle(exchange) }.onFailure { reply(exchange, 500, JSONObject().put("message", it.toString())) } }
        server.start()
    }

    /** Points the app's fiscal host at this server and makes the run trust its certificate. */
    fun use(): FiscalAuthorityStandIn {
        System.setProperty("sa.zalmetra.zatca.host", "127.0.0.1:$port")
        val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("authority", tlsCertificate) }
        val managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, managers.trustManagers, null) }.socketFactory)
        allowPatch()
        return this
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.split("/").drop(3).joinToString("/")
        val body = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        val caller = caller(exchange)
        when {
            path == "compliance" && exchange.requestMethod == "POST" -> {
                val csr = otpAndCsr(exchange, body) ?: return
                issue(exchange, csr.subject, csr.subjectPublicKeyInfo, san(csr), production = false, requestId = random.nextInt(Int.MAX_VALUE).toString())
            }
            path == "compliance/invoices" -> {
                if (caller == null || caller.production) return reply(exchange, 401, JSONObject())
                val (document, errors) = check(body, caller.certificate, chain = false)
                if (errors.isEmpty() && document != null) {
                    val track = if (text(document, "/*/*[local-name()='InvoiceTypeCode']/@name") == "0100000") "STANDARD" else "SIMPLIFIED"
                    val kind = mapOf("388" to "INVOICE", "381" to "CREDIT", "383" to "DEBIT")[text(document, "/*/*[local-name()='InvoiceTypeCode']/text()")]
                    passed.getOrPut(caller.requestId) { ConcurrentHashMap.newKeySet() }.add("$track-$kind")
                }
                answer(exchange, body, document, errors)
            }
            path == "production/csids" && exchange.requestMethod == "POST" -> {
                if (caller == null || caller.production) return reply(exchange, 401, JSONObject())
                val type = rdn(caller.certificate, BCStyle.T)
                val required = listOf("STANDARD" to type.getOrNull(0), "SIMPLIFIED" to type.getOrNull(1)).filter { it.second == '1' }
                    .flatMap { (track, _) -> listOf("INVOICE", "CREDIT", "DEBIT").map { "$track-$it" } }
                if (body.optString("compliance_request_id") != caller.requestId || !passed[caller.requestId].orEmpty().containsAll(required)) {
                    return reply(exchange, 400, errorBody("Missing-ComplianceSteps", "Compliance checks are not complete for this request"))
                }
                val holder = X509CertificateHolder(caller.certificate.encoded)
                issue(exchange, holder.subject, holder.subjectPublicKeyInfo, holder.getExtension(Extension.subjectAlternativeName), production = true,
                    requestId = random.nextInt(Int.MAX_VALUE).toString())
            }
            path == "production/csids" && exchange.requestMethod == "PATCH" -> {
                if (caller == null || !caller.production) return reply(exchange, 401, JSONObject())
                val csr = otpAndCsr(exchange, body) ?: return
                issue(exchange, csr.subject, csr.subjectPublicKeyInfo, san(csr), production = true, requestId = caller.requestId)
            }
            path == "invoices/reporting/single" || path == "invoices/clearance/single" -> {
                if (caller == null || !caller.production) return reply(exchange, 401, JSONObject())
                val (document, errors) = check(body, caller.certificate, chain = true)
                val clearance = path.contains("clearance")
                if (document != null && text(document, "/*/*[local-name()='InvoiceTypeCode']/@name") != (if (clearance) "0100000" else "0200000")) {
                    errors += "invoice-type" to "Standard invoices go to clearance, simplified ones to reporting"
                }
                answer(exchange, body, document, errors)
            }
            else -> reply(exchange, 404, JSONObject())
        }
    }

    private fun caller(exchange: HttpExchange): Credential? {
        val header = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ") ?: return null
        val (token, secret) = String(Base64.getDecoder().decode(header)).split(":", limit = 2).takeIf { it.size == 2 } ?: return null
        return credentials[token]?.takeIf { it.secret == secret }
    }

    private fun otpAndCsr(exchange: HttpExchange, body: JSONObject): PKCS10CertificationRequest? {
        if (exchange.requestHeaders.getFirst("OTP")?.matches(Regex("[0-9]{6}")) != true) {
            reply(exchange, 400, errorBody("Invalid-OTP", "OTP is missing or invalid")); return null
        }
        val pem = String(Base64.getDecoder().decode(body.getString("csr")))
        val csr = PKCS10CertificationRequest(Base64.getDecoder().decode(pem.replace(Regex("-----[^-]+-----|\\s"), "")))
        if (!csr.isSignatureValid(JcaContentVerifierProviderBuilder().setProvider(bc).build(csr.subjectPublicKeyInfo))) {
            reply(exchange, 400, errorBody("Invalid-CSR", "The CSR signature does not verify")); return null
        }
        return csr
    }

    private fun san(csr: PKCS10CertificationRequest): Extension? = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)
        .firstOrNull()?.let { Extensions.getInstance(it.attrValues.getObjectAt(0)).getExtension(Extension.subjectAlternativeName) }

    // The certificate carries the requester's subject, key and alternative names, signed by the
    // stand-in's key; the token is base64 of the certificate's base64 text.
    private fun issue(exchange: HttpExchange, subject: X500Name, key: SubjectPublicKeyInfo, san: Extension?, production: Boolean, requestId: String) {
        val now = System.currentTimeMillis()
        val builder = X509v3CertificateBuilder(authority, BigInteger(63, random), Date(now - DAY), Date(now + lifetime), subject, key)
        san?.let { builder.addExtension(it) }
        val certificate = JcaX509CertificateConverter().setProvider(bc)
            .getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)))
        val token = Base64.getEncoder().encodeToString(Base64.getEncoder().encodeToString(certificate.encoded).toByteArray())
        val secret = Base64.getEncoder().encodeToString(ByteArray(24).also(random::nextBytes))
        credentials[token] = Credential(certificate, secret, requestId, production)
        reply(exchange, 200, JSONObject().put("requestID", requestId.toLong()).put("dispositionMessage", "ISSUED")
            .put("binarySecurityToken", token).put("secret", secret).put("errors", JSONArray()))
    }

    private fun check(body: JSONObject, certificate: X509Certificate, chain: Boolean): Pair<Document?, MutableList<Pair<String, String>>> {
        val errors = mutableListOf<Pair<String, String>>()
        val xml = String(Base64.getDecoder().decode(body.getString("invoice")), Charsets.UTF_8)
        val document = runCatching { parse(xml) }.getOrElse { errors += "XSD" to "Invoice is not well-formed UBL"; return null to errors }
        val hash = hash(xml)
        fun expect(ok: Boolean, code: String, message: String) { if (!ok) errors += code to message }
        expect(hash == body.optString("invoiceHash"), "invoiceHash_QRCODE_INVALID", "The invoice hash does not match the invoice")
        expect(text(document, "/*/*[local-name()='UUID']/text()") == body.optString("uuid"), "invalid-invoice-uuid", "UUID differs from the request")
        expect(text(document, "//*[local-name()='Reference'][@Id='invoiceSignedData']/*[local-name()='DigestValue']/text()") == hash,
            "signed-properties-hashing", "The signed digest is not the invoice hash")
        val signature = text(document, "//*[local-name()='SignatureValue']/text()").trim()
        expect(runCatching {
            Signature.getInstance("SHA256withECDSA", bc).run {
                initVerify(certificate.publicKey); update(Base64.getDecoder().decode(hash)); verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false), "signature", "The invoice signature does not verify with the certificate")
        val vat = text(document, "/*/*[local-name()='AccountingSupplierParty']//*[local-name()='CompanyID']/text()")
        expect(vat == rdn(certificate, BCStyle.UID), "BR-KSA-39", "Seller VAT number differs from the certificate")
        val qr = runCatching { tlv(Base64.getDecoder().decode(text(document, "/*/*[local-name()='AdditionalDocumentReference'][*[local-name()='ID']='QR']//*[local-name()='EmbeddedDocumentBinaryObject']/text()"))) }.getOrDefault(emptyMap())
        expect(qr[2]?.toString(Charsets.UTF_8) == vat && qr[6]?.toString(Charsets.UTF_8) == hash && qr[7]?.toString(Charsets.UTF_8) == signature &&
            qr[8]?.contentEquals(certificate.publicKey.encoded) == true, "QRCODE_INVALID", "The QR code does not match the signed invoice")
        val address = listOf("StreetName", "BuildingNumber", "CitySubdivisionName", "CityName", "PostalZone")
            .map { text(document, "/*/*[local-name()='AccountingSupplierParty']//*[local-name()='PostalAddress']/*[local-name()='$it']/text()").trim() }
        expect(address.all { it.isNotEmpty() } && address[1].matches(Regex("[0-9]{4}")) && address[4].matches(Regex("[0-9]{5}")),
            "BR-KSA-09", "Seller address must contain street, building number, district, city and postal code")
        if (chain) {
            val unit = rdn(certificate, RFC4519Style.sn)
            val icv = text(document, "/*/*[local-name()='AdditionalDocumentReference'][*[local-name()='ID']='ICV']/*[local-name()='UUID']/text()").toLongOrNull() ?: 0
            val pih = text(document, "/*/*[local-name()='AdditionalDocumentReference'][*[local-name()='ID']='PIH']//*[local-name()='EmbeddedDocumentBinaryObject']/text()")
            val last = chains[unit] ?: (0L to GENESIS)
            // A resent document repeats the last link.
            val resent = last == icv to hash
            expect(resent || (icv == last.first + 1 && pih == last.second), "KSA-13", "ICV/PIH do not continue the unit's chain")
            if (!resent && icv == last.first + 1 && pih == last.second) chains[unit] = icv to hash
        }
        return document to errors
    }

    private fun answer(exchange: HttpExchange, body: JSONObject, document: Document?, errors: List<Pair<String, String>>) {
        val standard = document != null && text(document, "/*/*[local-name()='InvoiceTypeCode']/@name") == "0100000"
        if (errors.isNotEmpty()) {
            return reply(exchange, 400, errorBody(errors).put(if (standard) "clearanceStatus" else "reportingStatus", if (standard) "NOT_CLEARED" else "NOT_REPORTED"))
        }
        val result = JSONObject().put("validationResults", JSONObject().put("status", "PASS")
            .put("infoMessages", JSONArray().put(JSONObject().put("type", "INFO").put("code", "XSD_ZATCA_VALID").put("message", "Complied with UBL 2.1 standards").put("status", "PASS")))
            .put("warningMessages", JSONArray()).put("errorMessages", JSONArray()))
        // The cleared invoice is the submitted one returned unchanged, whereas the real gateway
        // returns the invoice with its own stamp added.
        if (standard) result.put("clearanceStatus", "CLEARED").put("clearedInvoice", body.getString("invoice"))
        else result.put("reportingStatus", "REPORTED")
        reply(exchange, 200, result)
    }

    private fun errorBody(code: String, message: String) = errorBody(listOf(code to message))

    private fun errorBody(errors: List<Pair<String, String>>) = JSONObject().put("validationResults", JSONObject().put("status", "ERROR")
        .put("infoMessages", JSONArray()).put("warningMessages", JSONArray())
        .put("errorMessages", JSONArray().apply { errors.forEach { (code, message) -> put(JSONObject().put("type", "ERROR").put("code", code).put("message", message).put("status", "ERROR")) } }))

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun rdn(certificate: X509Certificate, type: org.bouncycastle.asn1.ASN1ObjectIdentifier): String =
        X509CertificateHolder(certificate.encoded).getExtension(Extension.subjectAlternativeName)
            ?.let { GeneralNames.getInstance(it.parsedValue).names.filter { n -> n.tagNo == GeneralName.directoryName } }.orEmpty()
            .flatMap { X500Name.getInstance(it.name).getRDNs(type).toList() }.firstOrNull()?.first?.value?.toString().orEmpty()

    private fun parse(xml: String): Document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        .newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))

    private fun text(document: Document, path: String): String = XPathFactory.newInstance().newXPath().evaluate(path, document)

    private fun hash(xml: String): String {
        val document = parse(xml)
        val root = document.documentElement
        (0 until root.childNodes.length).map { root.childNodes.item(it) }.filterIsInstance<Element>().filter {
            it.localName == "UBLExtensions" || it.localName == "Signature" ||
                it.localName == "AdditionalDocumentReference" && it.getElementsByTagNameNS("*", "ID").item(0)?.textContent?.trim() == "QR"
        }.forEach { root.removeChild(it) }
        val output = ByteArrayOutputStream()
        Canonicalizer.getInstance("http://www.w3.org/2006/12/xml-c14n11").canonicalizeSubtree(document, output)
        return Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(output.toByteArray()))
    }

    private fun tlv(raw: ByteArray): Map<Int, ByteArray> {
        val tags = mutableMapOf<Int, ByteArray>()
        var offset = 0
        while (offset + 2 <= raw.size) {
            val length = raw[offset + 1].toInt() and 0xff
            tags[raw[offset].toInt() and 0xff] = raw.copyOfRange(offset + 2, offset + 2 + length)
            offset += 2 + length
        }
        return tags
    }

    companion object {
        private const val DAY = 86_400_000L
        private const val GENESIS = "NWZlY2ViNjZmZmM4NmYzOGQ5NTI3ODZjNmQ2OTZjNzljMmRiYzIzOWRkNGU5MWI0NjcyOWQ3M2EyN2ZiNTdlOQ=="

        // The JDK's HttpURLConnection knows a fixed list of methods without PATCH; the unused TRACE
        // slot takes it.
        private fun allowPatch() {
            val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
            if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        }
    }
}
