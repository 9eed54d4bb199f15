/*
 * Builds a PKCS#10 certificate signing request with a fresh EC key pair on the secp256k1 curve,
 * and returns the PEM text with both key encodings. The profile is validated first. It then fills
 * the subject and a directory-name subject alternative name. The environment supplies the
 * template-name extension. Both extensions go into one extensionRequest attribute, and the request
 * info is signed with SHA256withECDSA.
 */
package sa.zalmetra.pos.zatca

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERPrintableString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.pkcs.Attribute
import org.bouncycastle.asn1.pkcs.CertificationRequest
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.RFC4519Style
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

/**
 * Generates the simulation CSR and its key pair locally. The SAN is formed from the
 * seller-identity values of the profile; the template extension comes from the environment.
 */
object SimulationCsr {
    /**
     * privatePkcs8 is the PKCS#8 encoding of the private key, and publicKey is the X.509
     * SubjectPublicKeyInfo encoding of the public key.
     */
    class Material(val csrPem: String, val privatePkcs8: ByteArray, val publicKey: ByteArray) {
        /**
         * Overridden so that printing or logging the object shows no key material.
         */
        override fun toString() = "SimulationCsrMaterial(privateKey=redacted)"
    }

    /**
     * Only the environment's csrTemplate is read, and the simulation template is the default.
     */
    fun generate(p: SimulationProfile, environment: ZatcaEnvironment = ZatcaEnvironment.SIMULATION): Material {
        // Runs before any key is generated, so a profile that validate rejects stops the call
        // early.
        p.validate()
        val provider = ZatcaCrypto.provider
        // Each call makes a new key pair, so two calls never share keys or produce the same CSR.
        val keyPair = KeyPairGenerator.getInstance("EC", provider)
            .apply { initialize(ECGenParameterSpec("secp256k1")) }
            .generateKeyPair()

        // RDNs appear in the order they are added: C=SA, then OU from branch, O from legalName and
        // CN.
        val subject = X500NameBuilder(BCStyle.INSTANCE)
            .addRDN(BCStyle.C, "SA").addRDN(BCStyle.OU, p.branch).addRDN(BCStyle.O, p.legalName)
            .addRDN(BCStyle.CN, p.commonName).build()
        // The serial number is wrapped in a UTF8String explicitly, while the other values use the
        // string encoding that BCStyle picks.
        val san = X500NameBuilder(BCStyle.INSTANCE)
            .addRDN(RFC4519Style.sn, DERUTF8String(p.serial))
            .addRDN(BCStyle.UID, p.vat)
            .addRDN(BCStyle.T, p.invoiceType)
            .addRDN(ASN1ObjectIdentifier("2.5.4.26"), p.location) // registeredAddress
            .addRDN(BCStyle.BUSINESS_CATEGORY, p.industry)
            .build()

        // Both extensions are non-critical.
        val extension = Extensions(
            arrayOf(
                Extension(
                    // certificate template name
                    ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2"),
                    false,
                    DERPrintableString(environment.csrTemplate).encoded,
                ),
                Extension(
                    Extension.subjectAlternativeName,
                    false,
                    GeneralNames(GeneralName(GeneralName.directoryName, san)).encoded,
                ),
            ),
        )

        // The attribute set holds a single extensionRequest that carries the Extensions built
        // above.
        val info = CertificationRequestInfo(
            subject,
            SubjectPublicKeyInfo.getInstance(keyPair.public.encoded),
            DERSet(Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, DERSet(extension))),
        )
        // Signs the DER encoding of info, which is the exact structure embedded in the request
        // below.
        val signature = Signature.getInstance("SHA256withECDSA", provider).run {
            initSign(keyPair.private)
            update(info.encoded)
            sign()
        }
        // The algorithm identifier must name ECDSA with SHA-256 to match the signature made above.
        val request = CertificationRequest(
            info, AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256), DERBitString(signature),
        )
        // Base64 is split into 64-character lines, as PEM armor expects.
        val body = Base64.getEncoder().encodeToString(request.encoded).chunked(64).joinToString("\n")
        return Material(
            csrPem = "-----BEGIN CERTIFICATE REQUEST-----\n$body\n-----END CERTIFICATE REQUEST-----\n",
            privatePkcs8 = keyPair.private.encoded,
            publicKey = keyPair.public.encoded,
        )
    }
}
