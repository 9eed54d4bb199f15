/*
 * Reads UBL invoice XML, checks its structure and seller, recomputes the invoice hash, and
 * verifies the embedded signature and QR payload against that hash. Every entry point reparses the
 * text through parse, which rejects DOCTYPE and entity declarations and any root other than a UBL
 * Invoice. readEnvelope gathers the checked values into an Envelope. verifySignature then uses the
 * envelope's hash and passes the signature text it read on to verifyQr. Failed checks throw
 * through require instead of returning a flag.
 */
package sa.zalmetra.pos.zatca

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.Signature
import java.security.cert.X509Certificate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.apache.xml.security.Init
import org.apache.xml.security.c14n.Canonicalizer
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element

object ZatcaXml {
    /**
     * Upper bound, in UTF-8 bytes, that parse accepts: 2 * 1024 * 1024 = 2,097,152.
     */
    const val MAX_BYTES = 2 * 1024 * 1024
    const val GENESIS = "NWZlY2ViNjZmZmM4NmYzOGQ5NTI3ODZjNmQ2OTZjNzljMmRiYzIzOWRkNGU5MWI0NjcyOWQ3M2EyN2ZiNTdlOQ=="

    /**
     * Santuario must be initialised before hash calls Canonicalizer.getInstance. The object's init
     * block runs on first access, so this happens before any method runs.
     */
    init { Init.init() }

    data class Envelope(val uuid: String, val icv: Long, val pih: String, val hash: String, val vat: String, val standard: Boolean, val issuedAt: Long, val xml: String) {
        /**
         * Only uuid, hash and the base64 of the XML's UTF-8 bytes are sent; the other envelope
         * fields stay local.
         */
        fun body(): String = JSONObject()
            .put("uuid", uuid).put("invoiceHash", hash)
            .put("invoice", Base64.getEncoder().encodeToString(xml.toByteArray(Charsets.UTF_8)))
            .toString()
    }

    fun parse(xml: String): Document {
        val bytes = xml.toByteArray(Charsets.UTF_8)
        // The size is measured in bytes, not characters, so an empty string fails. The DOCTYPE and
        // ENTITY checks ignore case and run before the parser sees the text.
        require(bytes.size in 1..MAX_BYTES && !xml.contains("<!DOCTYPE", true) && !xml.contains("<!ENTITY", true))
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
        }
        // Any lookup of an external entity aborts the parse with IllegalArgumentException.
        val builder = factory.newDocumentBuilder().apply { setEntityResolver { _, _ -> throw IllegalArgumentException("External entity") } }
        val doc = builder.parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        // localName and namespaceURI are only filled because the factory is namespace aware;
        // otherwise this check would always fail.
        require(doc.documentElement.localName == "Invoice" && doc.documentElement.namespaceURI == "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2")
        return doc
    }

    /**
     * A missing node yields an empty string, not null, because the result is the XPath string
     * value.
     */
    fun value(doc: Document, path: String): String = XPathFactory.newInstance().newXPath().evaluate(path, doc)

    /**
     * Matches direct children of the root by local name whatever their prefix; with several
     * matches, the text of the first in document order is returned.
     */
    fun field(doc: Document, name: String): String = value(doc, "/*/*[local-name()='$name']/text()")

    /**
     * The ICV reference is read from its UUID element and every other id from
     * EmbeddedDocumentBinaryObject, so "PIH" returns that object's text.
     */
    fun reference(doc: Document, id: String): String =
        value(doc, "/*/*[local-name()='AdditionalDocumentReference'][*[local-name()='ID']='$id']//*[local-name()='${if (id == "ICV") "UUID" else "EmbeddedDocumentBinaryObject"}']/text()")

    /**
     * A fresh parse is needed because the removals below change the tree.
     */
    fun hash(xml: String): String {
        val document = parse(xml)
        // Extensions, signature and the QR reference are left out of the invoice hash
        document.documentElement.childNodes.let { nodes ->
            (0 until nodes.length).map { nodes.item(it) }.filter { node ->
                node.localName in setOf("UBLExtensions", "Signature") ||
                    (node is Element && node.localName == "AdditionalDocumentReference" &&
                        node.getElementsByTagNameNS("*", "ID").item(0)?.textContent?.trim() == "QR")
            }
        }.forEach { it.parentNode.removeChild(it) }
        val output = ByteArrayOutputStream()
        // Canonicalises the whole pruned document with C14N 1.1; the bytes are then digested and
        // base64 encoded.
        Canonicalizer.getInstance("http://www.w3.org/2006/12/xml-c14n11").canonicalizeSubtree(document, output)
        return Base64.getEncoder().encodeToString(SandboxVault.sha(output.toByteArray()))
    }

    fun envelope(xml: String): Envelope = readEnvelope(xml, null)

    fun simulationEnvelope(xml: String, expectedVat: String): Envelope {
        // Requires fifteen digits that start and end with 3.
        require(expectedVat.matches(Regex("3[0-9]{13}3")))
        return readEnvelope(xml, expectedVat)
    }

    private fun readEnvelope(xml: String, expectedVat: String?): Envelope {
        val document = parse(xml)
        val xpath = XPathFactory.newInstance().newXPath()
        // Each element must occur exactly once as a child of the root. XPath count returns a
        // Double, hence the comparison with 1.0.
        listOf("UUID", "ID", "IssueDate", "IssueTime", "InvoiceTypeCode", "AccountingSupplierParty", "LegalMonetaryTotal")
            .forEach { require((xpath.evaluate("count(/*/*[local-name()='$it'])", document, XPathConstants.NUMBER) as Double) == 1.0) }
        listOf("ICV", "PIH", "QR").forEach {
            require((xpath.evaluate("count(/*/*[local-name()='AdditionalDocumentReference'][*[local-name()='ID']='$it'])", document, XPathConstants.NUMBER) as Double) == 1.0)
        }
        val uuid = field(document, "UUID")
        // The round trip demands the lowercase hyphenated form, so an uppercase UUID parses but
        // fails here.
        require(UUID.fromString(uuid).toString() == uuid)
        // Empty or non-numeric text throws NumberFormatException, a subclass of
        // IllegalArgumentException.
        val icv = reference(document, "ICV").toLong()
        require(icv > 0)
        val type = value(document, "/*/*[local-name()='InvoiceTypeCode']/@name")
        // The name attribute is checked, not the element text; "0100000" later sets standard to
        // true.
        require(type in setOf("0100000", "0200000"))
        val vat = value(document, "/*/*[local-name()='AccountingSupplierParty']//*[local-name()='CompanyID']/text()")
        // Without expectedVat, only the two fixed values are accepted.
        require(if (expectedVat == null) vat in setOf("300000000000003", "399999999900003") else vat == expectedVat) { "Seller identity mismatch" }
        val invoiceHash = hash(xml)
        // The hash is recomputed from the raw text and must equal the DigestValue of the reference
        // whose Id is invoiceSignedData.
        require(invoiceHash == value(document, "//*[local-name()='Reference'][@Id='invoiceSignedData']/*[local-name()='DigestValue']/text()")) { "Signed invoice hash differs" }
        val time = field(document, "IssueTime")
        // A trailing Z marks UTC; otherwise the time is local to Riyadh
        val issued = if (time.endsWith("Z")) LocalDateTime.parse("${field(document, "IssueDate")}T${time.removeSuffix("Z")}").atZone(ZoneOffset.UTC).toInstant().toEpochMilli() else LocalDateTime.parse("${field(document, "IssueDate")}T$time").atZone(ZoneId.of("Asia/Riyadh")).toInstant().toEpochMilli()
        return Envelope(uuid, icv, reference(document, "PIH"), invoiceHash, vat, type == "0100000", issued, xml)
    }

    fun embeddedCertificate(xml: String): X509Certificate {
        val certificates = parse(xml).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate")
        // Counts certificates in the XML-DSig namespace anywhere in the document, not only inside
        // Signature.
        require(certificates.length == 1) { "Signed invoice must carry one signing certificate" }
        return ZatcaCrypto.certificate(certificates.item(0).textContent)
    }

    fun verifySignature(envelope: Envelope, certificate: X509Certificate) {
        val document = parse(envelope.xml)
        val certificates = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate")
        val signatures = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue")
        require(certificates.length == 1 && signatures.length == 1)
        // Compares the DER encodings byte for byte.
        require(ZatcaCrypto.certificate(certificates.item(0).textContent).encoded.contentEquals(certificate.encoded)) { "Signing certificate differs" }
        val signature = Base64.getDecoder().decode(signatures.item(0).textContent.trim())
        val verifier = Signature.getInstance("SHA256withECDSA", ZatcaCrypto.provider)
        verifier.initVerify(certificate.publicKey)
        // The signature covers the decoded hash bytes, not the XML; SHA256withECDSA hashes these
        // bytes again before verifying.
        verifier.update(Base64.getDecoder().decode(envelope.hash))
        require(verifier.verify(signature)) { "Invoice signature invalid" }
        // The same trimmed text is passed on, so QR tag 7 must equal it exactly.
        verifyQr(envelope, certificate, signatures.item(0).textContent.trim())
    }

    private fun verifyQr(envelope: Envelope, certificate: X509Certificate, signature: String) {
        val document = parse(envelope.xml)
        val raw = Base64.getDecoder().decode(reference(document, "QR"))
        // QR payload is a sequence of tag/length/value entries, one byte each for tag and length
        val tags = mutableMapOf<Int, ByteArray>()
        var offset = 0
        while (offset < raw.size) {
            // Each entry needs room for its two header bytes.
            require(offset + 2 <= raw.size)
            val tag = raw[offset].toInt() and 0xff
            val length = raw[offset + 1].toInt() and 0xff
            // Tags must lie in 1..9, none may repeat, and the value must fit. For example, bytes
            // 01 03 41 42 43 give tag 1 the value "ABC" and move offset to 5.
            require(tag in 1..9 && tag !in tags && offset + 2 + length <= raw.size)
            tags[tag] = raw.copyOfRange(offset + 2, offset + 2 + length)
            offset += 2 + length
        }
        fun text(tag: Int): String = requireNotNull(tags[tag]).toString(Charsets.UTF_8)
        require(text(1) == value(document, "/*/*[local-name()='AccountingSupplierParty']//*[local-name()='RegistrationName']/text()"))
        // Tag 3 compares the raw IssueDate and IssueTime joined by T, including any trailing Z.
        require(text(2) == envelope.vat && text(3) == "${field(document, "IssueDate")}T${field(document, "IssueTime")}")
        // compareTo ignores scale, so 100.0 matches 100.00.
        require(text(4).toBigDecimal().compareTo(value(document, "/*/*[local-name()='LegalMonetaryTotal']/*[local-name()='PayableAmount']/text()").toBigDecimal()) == 0)
        // Only the first TaxTotal is compared.
        require(text(5).toBigDecimal().compareTo(value(document, "/*/*[local-name()='TaxTotal'][1]/*[local-name()='TaxAmount']/text()").toBigDecimal()) == 0)
        require(text(6) == envelope.hash && text(7) == signature)
        // Tag 8 holds the raw public-key encoding. Tag 9 must match the certificate's signature
        // bytes only when the invoice is not standard.
        require(requireNotNull(tags[8]).contentEquals(certificate.publicKey.encoded))
        if (!envelope.standard) require(requireNotNull(tags[9]).contentEquals(certificate.signature))
    }
}
