/*
 * First half of linking a fiscal unit: prepare keeps the unit profile with a new key pair and CSR
 * in the vault's "onboarding" record (state CSR_READY), and requestCertificate sends the CSR with
 * the OTP from the authority's portal to the compliance URL and keeps the compliance certificate
 * token, secret and request id (state COMPLIANCE_CSID_RECEIVED). completion() hands the same vault
 * to SimulationCompletion for the sample checks and the unit certificate.
 */
package sa.zalmetra.pos.zatca

import java.net.URL
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.X509CertificateHolder
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.license.readBounded

class SimulationOnboarding(
    private val vault: SandboxVault,
    private val online: () -> Boolean = { true },
    private val productionAllowed: () -> Boolean = { false },
    private val transport: (String, String, CharArray) -> SimulationResponse =
        { url, csrBase64, otp -> post(url, csrBase64, otp) },
) {
    val environment = ZatcaEnvironment.ofVault(vault.namespace)

    // NOT_STARTED until a profile is prepared.
    fun state(): String =
        if (vault.exists("onboarding")) vault.json("onboarding").getString("state") else "NOT_STARTED"

    fun profile(): SimulationProfile? =
        if (vault.exists("onboarding")) SimulationProfile.parse(vault.json("onboarding").getJSONObject("profile")) else null

    fun completion() = SimulationCompletion(vault, online, productionAllowed)

    // A received compliance certificate is never replaced here; a new cycle goes through
    // SimulationCompletion.restartRejected.
    fun prepare(profile: SimulationProfile) = synchronized(lock) {
        require(state() in setOf("NOT_STARTED", "CSR_READY")) { "شهادة الامتثال مستلمة؛ لا يُستبدل الطلب" }
        val material = SimulationCsr.generate(profile, environment)
        try {
            vault.putJson(
                "onboarding",
                JSONObject().put("profile", profile.json()).put("state", "CSR_READY")
                    .put("csr", material.csrPem)
                    .put("privateKey", Base64.getEncoder().encodeToString(material.privatePkcs8))
                    .put("publicKey", Base64.getEncoder().encodeToString(material.publicKey))
            )
        } finally {
            material.privatePkcs8.fill(0)
        }
    }

    fun requestCertificate(otp: CharArray) = synchronized(lock) {
        try {
            require(otp.size == 6 && otp.all { it in '0'..'9' }) { "OTP يجب أن يكون 6 أرقام من بوابة فاتورة" }
            require(state() == "CSR_READY") { "جهّز بيانات الوحدة وCSR أولًا" }
            completion().requireAllowed()
            require(online()) { "لا يتوفر اتصال إنترنت؛ لم يُرسل الطلب" }
            val onboarding = vault.json("onboarding")
            val profile = SimulationProfile.parse(onboarding.getJSONObject("profile"))
            val response = transport(
                environment.complianceUrl,
                Base64.getEncoder().encodeToString(onboarding.getString("csr").toByteArray()),
                otp,
            )
            val json = runCatching { JSONObject(response.body) }.getOrNull()
            onboarding.put("http", response.status).put("issues", SimulationCompletion.issues(json, onboarding))
            if (response.status != 200 || json == null) {
                vault.putJson("onboarding", onboarding)
                throw IllegalStateException("لم تصدر شهادة الامتثال HTTP ${response.status}؛ راجع OTP وصلاحيته")
            }
            val token = json.getString("binarySecurityToken")
            val secret = json.getString("secret")
            require(token.length in 100..16000 && secret.length in 1..4096 && ':' !in token)
            val certificate = ZatcaCrypto.certificate(String(Base64.getDecoder().decode(token)))
            certificate.checkValidity()
            // The certificate must carry the key of the stored CSR and the unit's VAT number.
            require(certificate.publicKey.encoded.contentEquals(Base64.getDecoder().decode(onboarding.getString("publicKey"))))
            requireCertificateVat(certificate, profile.vat)
            vault.putJson(
                "onboarding",
                onboarding.put("token", token).put("secret", secret)
                    .put("requestID", json.get("requestID").toString())
                    .put("state", "COMPLIANCE_CSID_RECEIVED")
            )
        } finally {
            otp.fill('\u0000')
        }
    }

    fun obtainCompliance(otp: CharArray) = requestCertificate(otp)

    // Status report without OTP, keys, tokens or secrets.
    fun diagnostic(): JSONObject {
        val onboarding = if (vault.exists("onboarding")) vault.json("onboarding") else null
        return JSONObject()
            .put("environment", environment.name)
            .put("state", state())
            .put("http", onboarding?.optInt("http") ?: 0)
            .put("issues", onboarding?.optJSONArray("issues") ?: JSONArray())
            .put("profile", onboarding?.getJSONObject("profile") ?: JSONObject.NULL)
            .put("completion", if (onboarding == null) JSONObject.NULL else completion().summary())
    }

    fun detailedDiagnostic(): JSONObject = completion().detailedDiagnostic()

    companion object {
        private val lock = Any()

        // The VAT number is the UID of the directory name in the certificate's alternative names.
        fun requireCertificateVat(certificate: X509Certificate, vat: String) {
            val names = X509CertificateHolder(certificate.encoded).getExtension(Extension.subjectAlternativeName)
                ?.let { GeneralNames.getInstance(it.parsedValue).names }.orEmpty()
            val uids = names.filter { it.tagNo == GeneralName.directoryName }
                .flatMap { X500Name.getInstance(it.name).getRDNs(BCStyle.UID).toList() }
                .map { it.first.value.toString() }
            require(uids == listOf(vat)) { "الشهادة لا تخص الرقم الضريبي للوحدة" }
        }

        // Sends the CSR with the OTP header; only the compliance URL of a known environment is
        // accepted and redirects are refused.
        private fun post(url: String, csrBase64: String, otp: CharArray): SimulationResponse {
            require(ZatcaEnvironment.entries.any { it.complianceUrl == url })
            val connection = (URL(url).openConnection() as HttpsURLConnection)
            try {
                connection.apply {
                    instanceFollowRedirects = false; connectTimeout = 20000; readTimeout = 30000
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("OTP", String(otp)); setRequestProperty("Accept-Version", "V2")
                    setRequestProperty("Accept-Language", "en")
                    setRequestProperty("Accept", "application/json"); setRequestProperty("Content-Type", "application/json")
                }
                val payload = JSONObject().put("csr", csrBase64).toString().toByteArray()
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                return SimulationResponse(status, stream?.use { String(it.readBounded(131_072)) }.orEmpty())
            } finally { connection.disconnect() }
        }
    }
}
