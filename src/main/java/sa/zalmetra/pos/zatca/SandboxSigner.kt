/*
 * Signs invoice XML in two steps: prepare fills the ICV and PIH values in an unsigned document and
 * writes it back out as text, and sign takes that exact text, hashes it, and has the injected
 * hashSigner sign the hash. sign then builds the XAdES signature block, a TLV payload for the QR
 * reference and a cac:Signature element as strings and splices them into the prepared text.
 * prepare must run first because sign relies on its output format. sign's final step re-reads the
 * spliced result through envelopeReader and ZatcaXml.verifySignature, so any failure comes back as
 * an exception rather than as a returned document.
 */
package sa.zalmetra.pos.zatca

import java.io.ByteArrayOutputStream
import java.io.StringWriter
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import javax.xml.XMLConstants
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.NodeList

/**
 * Deterministic XAdES signing engine: fills the ICV and PIH of an unsigned
 * invoice, then embeds the enveloped signature and the TLV QR reference.
 */
class SandboxSigner(
    private val identityProvider: (String, Long) -> ZatcaIdentity,
    private val hashSigner: (String, String, Long) -> String,
    private val envelopeReader: (String) -> ZatcaXml.Envelope = ZatcaXml::envelope
) {

    fun prepare(unsigned: String, icv: Long, pih: String): String {
        val document = ZatcaXml.parse(unsigned)
        // Declares the ext prefix on the root element so the serialized output carries it.
        document.documentElement.setAttributeNS(
            XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
            "xmlns:ext",
            CommonExtensionComponents
        )
        // The "*" namespace wildcard rejects any UBLExtensions or Signature element, whatever its
        // prefix, so an already signed or partly signed invoice cannot be prepared again.
        require(
            document.getElementsByTagNameNS("*", "UBLExtensions").length == 0 &&
                document.getElementsByTagNameNS("*", "Signature").length == 0
        )
        require(ZatcaXml.reference(document, "QR").length == 0)

        val xpath = XPathFactory.newInstance().newXPath()
        // The paths match on local-name() only, so prefixes in the input do not matter; zero or
        // several matches fail the require with IllegalArgumentException instead of silently
        // writing the wrong node.
        fun prepareSet(expression: String, value: String) {
            val matches = xpath.evaluate(
                expression,
                document,
                XPathConstants.NODESET
            ) as NodeList
            require(matches.length == 1)
            matches.item(0).textContent = value
        }
        prepareSet(
            "/*/*[local-name()='AdditionalDocumentReference']" +
                "[*[local-name()='ID']='ICV']/*[local-name()='UUID']",
            icv.toString()
        )
        // Unlike the ICV path, this one uses //, so the binary object may sit at any depth under
        // the PIH reference.
        prepareSet(
            "/*/*[local-name()='AdditionalDocumentReference']" +
                "[*[local-name()='ID']='PIH']" +
                "//*[local-name()='EmbeddedDocumentBinaryObject']",
            pih
        )
        val output = StringWriter()
        // Identity transform with no declaration and no indentation, so sign receives compact text
        // whose tag spellings the later replaceFirst calls can find.
        TransformerFactory.newInstance().newTransformer().run {
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
            setOutputProperty(OutputKeys.INDENT, "no")
            transform(DOMSource(document), StreamResult(output))
        }
        return output.toString()
    }

    fun sign(prepared: String, version: String, now: Long): String {
        val document = ZatcaXml.parse(prepared)
        val identity = identityProvider(version, now)
        // The supplier CompanyID in the document must equal the identity's vat, which also goes
        // into TLV tag 2.
        require(
            ZatcaXml.value(
                document,
                "/*/*[local-name()='AccountingSupplierParty']" +
                    "//*[local-name()='CompanyID']/text()"
            ) == identity.vat
        )
        val invoiceHash = ZatcaXml.hash(prepared)
        val signature = hashSigner(version, invoiceHash, now)
        val signerCertificate = identity.certificate
        val certificateBase64 = signerCertificate.encoded.b64()
        // Milliseconds are dropped, so two calls within the same UTC second give the same
        // SigningTime.
        val signingTime = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd'T'HH:mm:ss",
            Locale.ROOT
        ).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(now))
        // This string is digested as-is for the second Reference and then embedded verbatim, so
        // changing one byte here changes that DigestValue.
        val signedProperties =
            "<xades:SignedProperties xmlns:xades=\"$XadesNamespace\" " +
            "xmlns:ds=\"$DsNamespace\" Id=\"xadesSignedProperties\">" +
            "<xades:SignedSignatureProperties>" +
            "<xades:SigningTime>$signingTime</xades:SigningTime>" +
            "<xades:SigningCertificate><xades:Cert><xades:CertDigest>" +
            "<ds:DigestMethod " +
            "Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>" +
            "<ds:DigestValue>" +
            hexHash64(certificateBase64) +
            "</ds:DigestValue></xades:CertDigest><xades:IssuerSerial>" +
            "<ds:X509IssuerName>" +
            escape(signerCertificate.issuerX500Principal.toString()) +
            "</ds:X509IssuerName><ds:X509SerialNumber>" +
            signerCertificate.serialNumber.toString() +
            "</ds:X509SerialNumber></xades:IssuerSerial></xades:Cert>" +
            "</xades:SigningCertificate></xades:SignedSignatureProperties>" +
            "</xades:SignedProperties>"
        // Spliced in front of cbc:ProfileID.
        val signatureXml =
            "<ext:UBLExtensions xmlns:ext=\"" +
            CommonExtensionComponents + "\">" +
            "<ext:UBLExtension><ext:ExtensionURI>" +
            "urn:oasis:names:specification:ubl:dsig:enveloped:xades" +
            "</ext:ExtensionURI><ext:ExtensionContent>" +
            "<sig:UBLDocumentSignatures xmlns:sig=\"" +
            CommonSignatureComponents + "\" xmlns:sac=\"" +
            SignatureAggregateComponents + "\" xmlns:sbc=\"" +
            SignatureBasicComponents + "\"><sac:SignatureInformation>" +
            "<cbc:ID>urn:oasis:names:specification:ubl:signature:1" +
            "</cbc:ID><sbc:ReferencedSignatureID>" +
            "urn:oasis:names:specification:ubl:signature:Invoice" +
            "</sbc:ReferencedSignatureID><ds:Signature xmlns:ds=\"" +
            DsNamespace + "\" Id=\"signature\"><ds:SignedInfo>" +
            "<ds:CanonicalizationMethod " +
            "Algorithm=\"http://www.w3.org/2006/12/xml-c14n11\"/>" +
            "<ds:SignatureMethod " +
            "Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#" +
            "ecdsa-sha256\"/><ds:Reference Id=\"invoiceSignedData\" " +
            "URI=\"\"><ds:Transforms>" +
            listOf(
                "not(//ancestor-or-self::ext:UBLExtensions)",
                "not(//ancestor-or-self::cac:Signature)",
                "not(//ancestor-or-self::" +
                    "cac:AdditionalDocumentReference[cbc:ID='QR'])"
            ).joinToString("") {
                "<ds:Transform " +
                    "Algorithm=\"http://www.w3.org/TR/1999/REC-xpath-19991116\">" +
                    "<ds:XPath>$it</ds:XPath></ds:Transform>"
            } +
            "<ds:Transform Algorithm=\"http://www.w3.org/2006/12/xml-c14n11\"/>" +
            "</ds:Transforms>" +
            "<ds:DigestMethod " +
            "Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>" +
            "<ds:DigestValue>" +
            invoiceHash +
            "</ds:DigestValue></ds:Reference>" +
            "<ds:Reference " +
            "Type=\"http://www.w3.org/2000/09/xmldsig#SignatureProperties\" " +
            "URI=\"#xadesSignedProperties\"><ds:DigestMethod " +
            "Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>" +
            "<ds:DigestValue>" +
            hexHash64(signedProperties) +
            "</ds:DigestValue></ds:Reference></ds:SignedInfo>" +
            "<ds:SignatureValue>" + signature + "</ds:SignatureValue>" +
            "<ds:KeyInfo><ds:X509Data><ds:X509Certificate>" +
            certificateBase64 +
            "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>" +
            "<ds:Object><xades:QualifyingProperties " +
            "xmlns:xades=\"" + XadesNamespace + "\" Target=\"signature\">" +
            signedProperties +
            "</xades:QualifyingProperties></ds:Object></ds:Signature>" +
            "</sac:SignatureInformation></sig:UBLDocumentSignatures>" +
            "</ext:ExtensionContent></ext:UBLExtension></ext:UBLExtensions>"

        // Each entry is a one-byte tag, a one-byte length and UTF-8 bytes, in tag order 1 to 9.
        val tlv = ByteArrayOutputStream()
        tlv.signText(1, ZatcaXml.value(
            document,
            "/*/*[local-name()='AccountingSupplierParty']" +
                "//*[local-name()='RegistrationName']/text()"
        ))
        tlv.signText(2, identity.vat)
        // Tag 3 joins the two fields with a literal T.
        tlv.signText(
            3,
            ZatcaXml.field(document, "IssueDate") +
                "T" + ZatcaXml.field(document, "IssueTime")
        )
        tlv.signText(4, ZatcaXml.value(
            document,
            "/*/*[local-name()='LegalMonetaryTotal']" +
                "/*[local-name()='PayableAmount']/text()"
        ))
        // Only the first TaxTotal's amount is used.
        tlv.signText(5, ZatcaXml.value(
            document,
            "/*/*[local-name()='TaxTotal'][1]" +
                "/*[local-name()='TaxAmount']/text()"
        ))
        tlv.signText(6, invoiceHash)
        tlv.signText(7, signature)
        tlv.signTag(8, signerCertificate.publicKey.encoded)
        // Tag 9 is written only when the name attribute equals exactly "0200000"; any other value,
        // or no attribute, leaves the payload ending at tag 8.
        if (ZatcaXml.value(
                document,
                "/*/*[local-name()='InvoiceTypeCode']/@name"
            ) == "0200000"
        ) {
            tlv.signTag(9, signerCertificate.signature)
        }
        // The cac and cbc prefixes are not declared here, so they resolve against declarations
        // already in scope in the invoice.
        val qrReference = "<cac:AdditionalDocumentReference>" +
            "<cbc:ID>QR</cbc:ID><cac:Attachment><cbc:EmbeddedDocumentBinaryObject " +
            "mimeCode=\"text/plain\">" +
            tlv.toByteArray().b64() +
            "</cbc:EmbeddedDocumentBinaryObject></cac:Attachment>" +
            "</cac:AdditionalDocumentReference>" +
            "<cac:Signature><cbc:ID>" +
            SignatureNamespace + "</cbc:ID><cbc:SignatureMethod>" +
            "urn:oasis:names:specification:ubl:dsig:enveloped:xades" +
            "</cbc:SignatureMethod></cac:Signature>"
        // replaceFirst returns the text unchanged when the marker is missing, so without this
        // check a document could come back without a signature or QR block and no error.
        require(
            prepared.contains("<cbc:ProfileID") &&
                prepared.contains("<cac:AccountingSupplierParty")
        )
        // Only the first occurrence of each marker is used as the insertion point.
        val signed = prepared
            .replaceFirst(
                "<cbc:ProfileID",
                signatureXml + "<cbc:ProfileID"
            )
            .replaceFirst(
                "<cac:AccountingSupplierParty",
                qrReference + "<cac:AccountingSupplierParty"
            )
        // Re-reading the spliced text confirms that the string insertions still yield a document
        // whose hash matches invoiceHash and whose signature verifies against the certificate.
        val validated = envelopeReader(signed)
        require(validated.hash == invoiceHash)
        ZatcaXml.verifySignature(validated, signerCertificate)
        return signed
    }

    // TLV entry with a single-byte length, so values are limited to 255 bytes.
    private fun ByteArrayOutputStream.signTag(t: Int, v: ByteArray) {
        // write(Int) keeps only the low 8 bits, so a length of 256 would be written as 0; the
        // require stops that. For example, tag 1 with "ABC" writes 01 03 41 42 43.
        require(v.size <= 255)
        write(t)
        write(v.size)
        write(v)
    }

    private fun ByteArrayOutputStream.signText(t: Int, value: String) {
        // The limit counts UTF-8 bytes, not characters; a ten-letter Arabic name takes 20 bytes.
        signTag(t, value.toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * Standard Base64 alphabet with padding and no line breaks.
     */
    private fun ByteArray.b64(): String =
        Base64.getEncoder().encodeToString(this)

    /**
     * Takes the UTF-8 bytes of value, turns them into text with SandboxVault.sha256Hex, then
     * Base64-encodes that text's UTF-8 bytes; the result fills both XAdES DigestValue fields.
     */
    private fun hexHash64(value: String): String =
        SandboxVault.sha256Hex(value.toByteArray(StandardCharsets.UTF_8))
            .toByteArray(StandardCharsets.UTF_8)
            .b64()

    private companion object {
        const val CommonExtensionComponents =
            "urn:oasis:names:specification:ubl:schema:xsd:CommonExtensionComponents-2"
        const val CommonSignatureComponents =
            "urn:oasis:names:specification:ubl:schema:xsd:CommonSignatureComponents-2"
        const val SignatureAggregateComponents =
            "urn:oasis:names:specification:ubl:schema:xsd:SignatureAggregateComponents-2"
        const val SignatureBasicComponents =
            "urn:oasis:names:specification:ubl:schema:xsd:SignatureBasicComponents-2"
        const val SignatureNamespace =
            "urn:oasis:names:specification:ubl:signature:Invoice"
        const val XadesNamespace = "http://uri.etsi.org/01903/v1.3.2#"
        const val DsNamespace = "http://www.w3.org/2000/09/xmldsig#"

        // The & must be replaced first; otherwise the & inside an already produced &lt; would
        // become &amp;lt;. Example: "A&B<C" becomes "A&amp;B&lt;C".
        fun escape(value: String): String = value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }
}
