/*
 * Takes a ZATCA unit from a received compliance certificate to a working unit certificate, and
 * later renews or relinks it. All state lives in vault JSON records: "onboarding" holds the
 * profile, CSR, key pair and compliance token; "completion" holds the samples, the flow state and
 * the unit token; "renewal" holds a pending renewal; "cycle-*" keys hold archived chains. The flow
 * runs in order: prepare signs the sample documents, runChecks sends each one to the check URL,
 * and requestFinal obtains the unit certificate. verifiedCompanyData, unitIdentity and unitSigner
 * then use the result, and renew stages a new certificate that finishRenewal activates. Mutating
 * methods hold one lock shared by every instance, and any network outcome that cannot be confirmed
 * is saved as UNKNOWN so it is never retried automatically.
 */
package sa.zalmetra.pos.zatca

import java.net.URL
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.UUID

import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONObject

import sa.zalmetra.license.readBounded

/**
 * Both transports can be injected, and by default they use post and patch from the companion.
 * online and productionAllowed are evaluated on each call, before any request is sent, so their
 * answers can change between calls.
 */
class SimulationCompletion(
    private val vault: SandboxVault,
    private val online: () -> Boolean = { true },
    private val productionAllowed: () -> Boolean = { false },
    private val transport: (String, String, String) -> SimulationResponse = { url, body, authorization -> post(url, body, authorization) },
    private val renewTransport: (String, String, CharArray, String) -> SimulationResponse =
        { url, csrBase64, otp, authorization -> patch(url, csrBase64, otp, authorization) }
) {
    // Comes from the vault namespace, and it decides which check and final URLs are used and
    // whether production permission is needed.
    val environment = ZatcaEnvironment.ofVault(vault.namespace)

    // Throws IllegalArgumentException unless the environment is SIMULATION or productionAllowed
    // returns true at the time of the call.
    fun requireAllowed() {
        require(environment == ZatcaEnvironment.SIMULATION || productionAllowed()) {
            "الربط الفعلي يحتاج ترخيص «ضريبة • ربط فعلي» ساريًا من المالك"
        }
    }

    // Every signing or sending path goes through here. After restartRejected or relinkSameUnit the
    // stored onboarding is CSR_READY, so these paths fail until the compliance step runs again.
    private fun source(): JSONObject {
        val onboarding = vault.json("onboarding")
        require(onboarding.getString("state") == "COMPLIANCE_CSID_RECEIVED") { "اطلب شهادة الامتثال أولًا" }
        return onboarding
    }

    // The binding is the hex of the CSR bytes, which ties a completion record to the CSR it was
    // made under. A new CSR gives a new binding.
    private fun binding(onboarding: JSONObject): String =
        SandboxVault.sha256Hex(onboarding.getString("csr").toByteArray())

    // Returns null when either record is missing or the binding does not match. For example, after
    // restartRejected writes a new CSR, the old completion record still exists but is ignored, so
    // state() reports NOT_PREPARED.
    private fun progress(): JSONObject? {
        if (!vault.exists("completion") || !vault.exists("onboarding")) return null
        return vault.json("completion").takeIf {
            it.getString("binding") == binding(vault.json("onboarding"))
        }
    }

    // Before reading, this tries under the lock to activate a renewal saved as RECEIVED, and
    // ignores any failure. CHECKING and FINAL_REQUESTING are saved just before a request goes out.
    // If one is read here, that request never recorded an outcome, so it is reported as UNKNOWN.
    fun state(): String {
        // Best-effort: apply a renewal that was received but not yet activated.
        runCatching { synchronized(lock) { finishRenewal() } }
        val progress = progress() ?: return "NOT_PREPARED"
        val recorded = progress.getString("state")
        return if (recorded == "CHECKING" || recorded == "FINAL_REQUESTING") "UNKNOWN" else recorded
    }
    // Null when there is no bound completion or it has no address.
    fun address(): SimulationAddress? = progress()?.optJSONObject("address")
        ?.let(SimulationAddress::parse)

    /** الملف والعنوان بعد التحقق من اكتمال اعتماد وحدة المحاكاة وصلاحية شهادتها. */
    fun verifiedCompanyData(): Pair<SimulationProfile, SimulationAddress> = synchronized(lock) {
        // Requires UNIT_READY, then checks the stored data again instead of trusting the state.
        // The profile and address must validate, the unit certificate must be valid now, its VAT
        // must match the profile, and its public key must equal the stored onboarding key. Any
        // mismatch throws.
        require(state() == "UNIT_READY") { "لا تنقل بيانات وحدة لم يكتمل اعتمادها في المحاكاة" }
        val onboarding = source()
        val profile = SimulationProfile.parse(onboarding.getJSONObject("profile"))
        profile.validate()
        val progress = requireNotNull(progress())
        val address = SimulationAddress.parse(progress.getJSONObject("address"))
        address.validate()
        // unitToken is the Base64 form of the certificate text, which is decoded to a String
        // before parsing.
        val certificate = ZatcaCrypto.certificate(
            String(Base64.getDecoder().decode(progress.getString("unitToken")))
        )
        certificate.checkValidity()
        // This ties the unit certificate to the private key kept in onboarding, which is the key
        // unitSigner signs with.
        require(certificate.publicKey.encoded.contentEquals(Base64.getDecoder().decode(onboarding.getString("publicKey"))))
        SimulationOnboarding.requireCertificateVat(certificate, profile.vat)
        profile to address
    }

    // Reads the profile's unit id without checking any state. It returns null when the record is
    // missing or cannot be read.
    internal fun preparedUnitId(): String? = synchronized(lock) {
        runCatching { if (vault.exists("onboarding")) vault.json("onboarding")
            .getJSONObject("profile").getString("unit") else null }.getOrNull()
    }

    // Returns the unit certificate's expiry in epoch milliseconds. It returns null when there is
    // no bound completion or the token cannot be parsed.
    internal fun unitCertificateNotAfter(): Long? = synchronized(lock) {
        val progress = progress() ?: return@synchronized null
        runCatching {
            ZatcaCrypto.certificate(String(Base64.getDecoder().decode(progress.getString("unitToken"))))
                .notAfter.time
        }.getOrNull()
    }

    // Runs all the verifiedCompanyData checks, which use the current clock, and then also checks
    // the certificate against the caller's now. The identity's authorization data is the stored
    // unitToken and unitSecret.
    internal fun unitIdentity(now: Long): ZatcaIdentity = synchronized(lock) {
        val (profile, _) = verifiedCompanyData()
        val progress = requireNotNull(progress())
        val certificate = ZatcaCrypto.certificate(String(Base64.getDecoder().decode(progress.getString("unitToken"))))
        certificate.checkValidity(Date(now))
        ZatcaIdentity(
            "simulation-unit",
            profile.vat,
            certificate,
            progress.getString("unitToken"),
            progress.getString("unitSecret")
        )
    }

    // The profile is checked once, when the signer is created, for the envelope's VAT. The
    // identity and signing lambdas repeat the checks on every call, so an existing signer stops
    // working once the state leaves UNIT_READY or the certificate expires at the given time.
    internal fun unitSigner(): SandboxSigner {
        val (profile, _) = verifiedCompanyData()
        return SandboxSigner(
            identityProvider = { _, now -> unitIdentity(now) },
            hashSigner = { _, hash, now ->
                unitIdentity(now)
                val key = Base64.getDecoder().decode(source().getString("privateKey"))
                try {
                    // The incoming hash is Base64-decoded and signed with SHA256withECDSA, and the
                    // DER signature is returned as Base64.
                    val privateKey = java.security.KeyFactory.getInstance("EC", ZatcaCrypto.provider)
                        .generatePrivate(java.security.spec.PKCS8EncodedKeySpec(key))
                    java.util.Base64.getEncoder().encodeToString(
                        java.security.Signature.getInstance("SHA256withECDSA", ZatcaCrypto.provider).run {
                            initSign(privateKey)
                            update(java.util.Base64.getDecoder().decode(hash))
                            sign()
                        }
                    )
                } finally {
                    key.fill(0)
                }
            },
            envelopeReader = { xml -> ZatcaXml.simulationEnvelope(xml, profile.vat) }
        )
    }

    // Builds issue entries for a result that was sent with the unit identity. Because the unit
    // token and secret are copied into the source, issues() masks them in message text as well.
    internal fun unitIssues(result: JSONObject): JSONArray = synchronized(lock) {
        val onboarding = source()
        val progress = requireNotNull(progress())
        val source = onboarding.put("token", progress.getString("unitToken")).put("secret", progress.getString("unitSecret"))
        val issues = issues(result, source)
        val secrets = listOf(source.getString("token"), source.getString("secret"), source.getString("privateKey"))
        for (index in 0 until issues.length()) {
            val issue = issues.getJSONObject(index)
            // issues() masks only message text. A code that fits its allowed pattern could still
            // contain a token, secret or key, so such codes are replaced here.
            if (secrets.any { it.isNotBlank() && issue.getString("code").contains(it) }) {
                issue.put("code", "REMOTE_VALIDATION")
            }
        }
        issues
    }
    // A redacted status view with no signed XML, no keys and no certificates. Apart from state()
    // it does not take the lock.
    fun summary(): JSONObject {
        val progress = progress()
        val samples = JSONArray()
        progress?.getJSONArray("samples")?.let { arr ->
            for (i in 0 until arr.length()) {
                val s = arr.getJSONObject(i)
                samples.put(
                    JSONObject()
                        .put("kind", s.getString("kind"))
                        .put("uuid", s.getString("uuid"))
                        .put("state", s.getString("state"))
                        .put("http", s.optInt("http"))
                        .put("issues", s.optJSONArray("issues") ?: JSONArray())
                )
            }
        }
        // Complete only when the recorded kinds match the required ones in number and
        // set, and every sample passed.
        val required = if (vault.exists("onboarding")) SimulationSamples.required(
            SimulationProfile.parse(vault.json("onboarding").getJSONObject("profile")).invoiceType
        ).toSet() else emptySet()
        // Example: if the required kinds are {A, B, C}, a recorded list A, B, B has the right size
        // but its set {A, B} differs, so the checks are not complete. A, B, C with every sample
        // PASS counts as complete.
        val present = (0 until samples.length()).map { samples.getJSONObject(it).getString("kind") }
        // The non-empty check matters because the required set is empty when onboarding is
        // missing. Without it, no samples would count as complete.
        val complete = samples.length() > 0 &&
            present.size == required.size && present.toSet() == required &&
            (0 until samples.length()).all { samples.getJSONObject(it).getString("state") == "PASS" }
        val summary = JSONObject()
            .put("state", state())
            .put("samples", samples)
            .put("http", progress?.optInt("http") ?: 0)
            .put("issues", progress?.optJSONArray("issues") ?: JSONArray())
            .put("complianceChecksComplete", complete)
            .put("simulationUnitReady", state() == "UNIT_READY")
        // A missing or unreadable renewal record is reported as NONE.
        val renewalSummary = runCatching {
            // The reply body is stored, cut to 4000 characters, only when a renewal gets a non-200
            // answer. In every other case optString gives an empty string.
            vault.json("renewal").let {
                JSONObject()
                    .put("state", renewalState())
                    .put("http", it.optInt("http"))
                    .put("requestedAtUtc", it.optLong("requestedAtUtc"))
                    .put("reply", it.optString("body"))
            }
        }.getOrNull()
        return summary.put("renewal", renewalSummary ?: JSONObject().put("state", "NONE"))
    }
    // Local diagnostic export: the test documents, the CSR and the certificates.
    // Private keys and secrets are not included.
    fun detailedDiagnostic(): JSONObject = synchronized(lock) {
        // Extends summary with the CSR, the certificate PEMs and the signed sample XML. The marker
        // says the exported documents are test documents only.
        val diagnostic = summary()
            .put("containsTestDocumentsOnly", true)
        if (vault.exists("onboarding")) {
            val onboarding = vault.json("onboarding")
            diagnostic.put("csrPem", onboarding.getString("csr"))
            // The compliance certificate exists only after the compliance token has been stored.
            if (onboarding.has("token")) {
                val certificate = ZatcaCrypto.certificate(
                    String(Base64.getDecoder().decode(onboarding.getString("token")))
                )
                diagnostic.put("complianceCertificatePem", pem(certificate.encoded))
                diagnostic.put(
                    "localKeyProofVerified",
                    runCatching {
                        val key = Base64.getDecoder().decode(onboarding.getString("privateKey"))
                        try {
                            val privateKey = KeyFactory.getInstance("EC", ZatcaCrypto.provider)
                                .generatePrivate(PKCS8EncodedKeySpec(key))
                            val message = SecureRandom().generateSeed(32)
                            val signature = Signature.getInstance("SHA256withECDSA", ZatcaCrypto.provider).run {
                                initSign(privateKey)
                                update(message)
                                sign()
                            }
                            Signature.getInstance("SHA256withECDSA", ZatcaCrypto.provider).run {
                                initVerify(certificate.publicKey)
                                update(message)
                                verify(signature)
                            }
                        } finally {
                            key.fill(0)
                        }
                    }.getOrDefault(false)
                )
            }

            val progress = progress()
            val samples = JSONArray()
            // Unlike summary, each exported sample also carries its stored envelope hash and the
            // full signed XML.
            progress?.getJSONArray("samples")?.let { recorded ->
                for (index in 0 until recorded.length()) {
                    val sample = recorded.getJSONObject(index)
                    samples.put(
                        JSONObject()
                            .put("kind", sample.getString("kind"))
                            .put("uuid", sample.getString("uuid"))
                            .put("invoiceHash", sample.getString("hash"))
                            .put("signedXml", sample.getString("xml"))
                            .put("state", sample.getString("state"))
                            .put("http", sample.optInt("http"))
                            .put("issues", sample.optJSONArray("issues") ?: JSONArray())
                    )
                }
            }
            diagnostic.put("testDocuments", samples)

            // The unit certificate is exported once issued; the unit secret is not.
            progress?.takeIf { it.has("unitToken") }?.let {
                val unit = ZatcaCrypto.certificate(
                    String(Base64.getDecoder().decode(it.getString("unitToken")))
                )
                diagnostic.put("unitCertificatePem", pem(unit.encoded))
            }
        }
        diagnostic
    }
    // Builds the compliance identity from the onboarding token and secret. It applies the same
    // profile, validity, key and VAT checks as verifiedCompanyData, but to the compliance
    // certificate. prepare, runChecks and requestFinal use it.
    private fun identity(onboarding: JSONObject): ZatcaIdentity {
        val profile = SimulationProfile.parse(onboarding.getJSONObject("profile"))
        profile.validate()
        val certificate = ZatcaCrypto.certificate(String(Base64.getDecoder().decode(onboarding.getString("token"))))
        certificate.checkValidity()
        require(certificate.publicKey.encoded.contentEquals(Base64.getDecoder().decode(onboarding.getString("publicKey"))))
        SimulationOnboarding.requireCertificateVat(certificate, profile.vat)
        return ZatcaIdentity("simulation-compliance", profile.vat, certificate, onboarding.getString("token"), onboarding.getString("secret"))
    }

    // Runs only while no bound completion exists. Saved samples are never regenerated, so a
    // document that may already have been sent cannot be changed. Starting again requires
    // restartRejected, which changes the CSR and binding.
    fun prepare(address: SimulationAddress) = synchronized(lock) {
        address.validate()
        val onboarding = source()
        require(progress() == null) { "العينات محفوظة؛ لا تغيّر مستندًا أُرسل. عند الرفض أعد التجهيز بدورة جديدة" }
        val profile = SimulationProfile.parse(onboarding.getJSONObject("profile"))
        val identity = identity(onboarding)
        // Every sample is signed with the same compliance identity and the onboarding private key.
        // The key is decoded per signature and zeroed in finally.
        val signer = SandboxSigner(
            identityProvider = { _, _ -> identity },
            hashSigner = { _, hash, _ ->
                val key = Base64.getDecoder().decode(onboarding.getString("privateKey"))
                try {
                    val privateKey = java.security.KeyFactory.getInstance("EC", ZatcaCrypto.provider)
                        .generatePrivate(java.security.spec.PKCS8EncodedKeySpec(key))
                    java.util.Base64.getEncoder().encodeToString(
                        java.security.Signature.getInstance("SHA256withECDSA", ZatcaCrypto.provider)
                            .run {
                                initSign(privateKey)
                                update(java.util.Base64.getDecoder().decode(hash))
                                sign()
                            }
                    )
                } finally {
                    key.fill(0)
                }
            },
            envelopeReader = { xml -> ZatcaXml.simulationEnvelope(xml, profile.vat) }
        )
        val samples = JSONArray()
        val now = System.currentTimeMillis()
        // The hash value that the first sample chains to.
        var previous = "NWZlY2ViNjZmZmM4NmYzOGQ5NTI3ODZjNmQ2OTZjNzljMmRiYzIzOWRkNGU5MWI0NjcyOWQ3M2EyN2ZiNTdlOQ=="
        // Each sample carries the previous sample's hash; ICV rises 1..n.
        val kinds = SimulationSamples.required(profile.invoiceType)
        // Example with three required kinds: ICVs are 1, 2 and 3. Sample 1 uses the initial value,
        // sample 2 uses sample 1's envelope hash, and sample 3 uses sample 2's. All three share
        // one timestamp.
        kinds.forEachIndexed { index, kind ->
            val uuid = UUID.randomUUID().toString()
            val icv = (index + 1).toLong()
            val hash = previous
            val xml = signer.sign(
                signer.prepare(
                    SimulationSamples.unsigned(profile, address, kind, uuid, icv, hash, now),
                    icv,
                    hash
                ),
                "simulation-compliance",
                now
            )
            // The stored hash is the envelope hash of the signed XML. The next sample chains to
            // it, and runChecks compares against it before sending.
            val envelope = ZatcaXml.simulationEnvelope(xml, profile.vat)
            samples.put(JSONObject().put("kind", kind).put("uuid", uuid).put("hash", envelope.hash).put("xml", xml).put("state", "READY"))
            previous = envelope.hash
        }
        // Written once, in state SAMPLES_READY, and bound to the current CSR.
        vault.putJson("completion", JSONObject().put("binding", binding(onboarding)).put("state", "SAMPLES_READY").put("samples", samples).put("address", address.json()))
    }

    // Sends the samples in their stored order and skips any already PASS, so a rerun never sends a
    // passed sample again. Any state other than PASS or READY stops the run.
    fun runChecks() = synchronized(lock) {
        require(online()) { "لا يتوفر اتصال إنترنت؛ لم يُرسل أي طلب جديد" }
        requireAllowed()
        // When the state is CHECKS_PASSED every sample is already PASS, so the loop sends nothing
        // and only writes CHECKS_PASSED again.
        require(state() in setOf("SAMPLES_READY", "CHECKS_PASSED")) { "الحالة لا تسمح بإعادة الإرسال؛ راجع النتيجة أو أعد تجهيز دورة مرفوضة" }
        val onboarding = source()
        val identity = identity(onboarding)
        val progress = requireNotNull(progress())
        val samples = progress.getJSONArray("samples")
        for (index in 0 until samples.length()) {
            val sample = samples.getJSONObject(index)
            if (sample.getString("state") == "PASS") continue
            require(sample.getString("state") == "READY")
            val xml = sample.getString("xml")
            val envelope = ZatcaXml.simulationEnvelope(xml, identity.vat)
            // Rebuilds the envelope from the stored XML and requires its UUID and hash to be
            // unchanged and its signature to verify against the compliance certificate. Only then
            // is the sample sent.
            require(envelope.uuid == sample.getString("uuid") && envelope.hash == sample.getString("hash"))
            ZatcaXml.verifySignature(envelope, identity.certificate)
            // SENDING and CHECKING are saved before the transport call. If the process stops
            // mid-request, state() then reports UNKNOWN and no resend is allowed.
            sample.put("state", "SENDING")
            progress.put("state","CHECKING")
            vault.putJson("completion", progress)
            val response = try {
                transport(environment.checkUrl, envelope.body(), identity.authorization())
            } catch (e: Exception) {
                sample.put("state", "UNKNOWN")
                progress.put("state", "UNKNOWN")
                vault.putJson("completion", progress)
                throw IllegalStateException("نتيجة إرسال العينة مجهولة؛ لا تعاود الإرسال أو طلب الشهادة قبل المراجعة")
            }

            sample.put("http", response.status)
            val json = runCatching { JSONObject(response.body) }.getOrNull()
            val result = json?.optJSONObject("validationResults")
            sample.put("issues", issues(json, onboarding))
            // A pass needs HTTP 200 or 202, validation status PASS, and both message arrays
            // present and empty. A missing array yields null, which is not 0, so it does not pass.
            val passed = response.status in setOf(200, 202) && result?.optString("status") == "PASS" &&
                result.optJSONArray("errorMessages")?.length() == 0 &&
                result.optJSONArray("warningMessages")?.length() == 0
            if (passed) {
                sample.put("state", "PASS")
                // The state goes back to SAMPLES_READY after each pass, so an interrupted run can
                // resume with the remaining samples.
                progress.put("state","SAMPLES_READY")
                vault.putJson("completion", progress)
                continue
            }
            // Examples: 400 leads to REJECTED and RESTART_REQUIRED. 408, 429 or 500 lead to
            // UNKNOWN. 200 with status ERROR is rejected. 200 with status PASS but a non-empty
            // warning list is neither a pass nor a listed status, so it becomes UNKNOWN.
            val permanentlyRejected = response.status in 400..499 && response.status !in setOf(408, 409, 429) ||
                response.status in setOf(200, 202) && result?.optString("status") in setOf("ERROR", "WARNING")
            sample.put("state", if (permanentlyRejected) "REJECTED" else "UNKNOWN")
            progress.put("state", if (permanentlyRejected) "RESTART_REQUIRED" else "UNKNOWN")
            vault.putJson("completion", progress)
            throw IllegalStateException(
                if (permanentlyRejected) "لم تجتز العينة ${sample.getString("kind")} الامتثال. راجع السبب؛ يلزم تصحيح البيانات ثم OTP وCSR جديدان"
                else "رد العينة غير مؤكد؛ احتفظ بالحالة وراجع الدعم"
            )
        }
        // Reached only when every sample is PASS.
        progress.put("state", "CHECKS_PASSED")
        vault.putJson("completion", progress)
    }
    // Allowed after all checks passed, or again after a definite FINAL_REJECTED. UNKNOWN blocks
    // it.
    fun requestFinal() = synchronized(lock) {
        require(online()) { "لا يتوفر اتصال إنترنت؛ لم يبدأ طلب شهادة جديدة" }
        requireAllowed()
        require(state() in setOf("CHECKS_PASSED", "FINAL_REJECTED")) { "يلزم نجاح جميع العينات قبل طلب شهادة الوحدة" }
        val onboarding = source()
        val identity = identity(onboarding)
        val progress = requireNotNull(progress())
        val samples = progress.getJSONArray("samples")
        // The sample count, the completeness rule and each sample's PASS state are checked
        // separately before the request.
        require(samples.length() == SimulationSamples.required(
            SimulationProfile.parse(onboarding.getJSONObject("profile")).invoiceType
        ).size)
        require(summary().getBoolean("complianceChecksComplete"))
        for (index in 0 until samples.length()) {
            require(samples.getJSONObject(index).getString("state") == "PASS")
        }
        // FINAL_REQUESTING is saved before sending, so an interrupted request is later reported as
        // UNKNOWN.
        progress.put("state", "FINAL_REQUESTING")
        vault.putJson("completion", progress)
        val response = try {
            // Asks for the unit certificate using the onboarding requestID, with the compliance
            // identity's authorization.
            transport(environment.finalUrl, JSONObject().put("compliance_request_id", onboarding.getString("requestID")).toString(), identity.authorization())
        } catch (e: Exception) {
            progress.put("state", "UNKNOWN")
            vault.putJson("completion", progress)
            throw IllegalStateException("نتيجة طلب شهادة الوحدة مجهولة؛ لا تكرر الطلب")
        }
        progress.put("http", response.status)
        val json = runCatching { JSONObject(response.body) }.getOrNull()
        progress.put("issues", issues(json, onboarding))
        if (response.status != 200) {
            // Definite client errors (4xx except 408, 409 and 429) give FINAL_REJECTED, which
            // allows another request or a restart. Every other non-200 status gives UNKNOWN.
            progress.put("state", if (response.status in 400..499 && response.status !in setOf(408, 409, 429)) "FINAL_REJECTED" else "UNKNOWN")
            vault.putJson("completion", progress)
            throw IllegalStateException("لم يُعتمد طلب شهادة الوحدة HTTP ${response.status}؛ راجع تقرير الحالة")
        }
        try {
            val body = requireNotNull(json)
            val token = body.getString("binarySecurityToken")
            val secret = body.getString("secret")
            // The token must be 100 to 16000 characters with no ':', and the secret 1 to 4096
            // characters. Values outside these bounds are treated as a bad response.
            require(token.length in 100..16000 && secret.length in 1..4096 && ':' !in token)
            val certificate = ZatcaCrypto.certificate(String(Base64.getDecoder().decode(token)))
            certificate.checkValidity()
            // The unit certificate must carry the compliance certificate's public key, so the
            // existing onboarding private key keeps signing for the unit.
            require(certificate.publicKey.encoded.contentEquals(identity.certificate.publicKey.encoded))
            SimulationOnboarding.requireCertificateVat(certificate, identity.vat)
            // The stored fingerprint is the hex of the whole encoded certificate, not a digest.
            progress.put("unitToken", token).put("unitSecret", secret)
                .put("unitCertificateFingerprint", SandboxVault.sha256Hex(certificate.encoded))
                .put("state", "UNIT_READY")
            vault.putJson("completion", progress)
        } catch (e: Exception) {
            progress.put("state", "UNKNOWN")
            vault.putJson("completion", progress)
            throw IllegalStateException("الشهادة النهائية غير مطابقة للوحدة أو تعذر حفظها؛ لا تعاود إصدارها")
        }
    }
    // Excludes UNIT_READY and UNKNOWN, and also needs onboarding to still hold the compliance
    // certificate. The state() call may first activate a received renewal.
    fun canRestart(): Boolean = state() in setOf(
        "NOT_PREPARED","SAMPLES_READY","CHECKS_PASSED","RESTART_REQUIRED","FINAL_REJECTED"
    ) && vault.exists("onboarding") && vault.json("onboarding").getString("state") == "COMPLIANCE_CSID_RECEIVED"

    // Archives the current onboarding and completion under a random cycle key. It then replaces
    // onboarding with a fresh key pair and CSR in CSR_READY, which drops the compliance token. The
    // new CSR changes the binding, so the old completion is no longer read.
    fun restartRejected() = synchronized(lock) {
        require(canRestart()) { "لا يمكن بدء دورة بديلة لشهادة نهائية ناجحة أو طلب مجهول النتيجة" }
        val onboarding = source()
        val completion = progress() ?: JSONObject().put("state","NOT_PREPARED")
        val cycle = "cycle-${UUID.randomUUID()}"
        vault.putJson(cycle, JSONObject().put("onboarding", onboarding).put("completion", completion))

        val profile = SimulationProfile.parse(onboarding.getJSONObject("profile"))
        val material = SimulationCsr.generate(profile, environment)
        try {
            vault.putJson("onboarding",JSONObject().put("profile",profile.json()).put("state","CSR_READY")
                .put("csr",material.csrPem).put("privateKey",Base64.getEncoder().encodeToString(material.privatePkcs8))
                .put("publicKey",Base64.getEncoder().encodeToString(material.publicKey)))
        } finally { material.privatePkcs8.fill(0) }
    }

    // --- تجديد شهادة الوحدة بـ OTP جديد من بوابة فاتورة ---

    /** يجدد شهادة الوحدة بـ OTP: زوج مفاتيح وCSR جديدان، ثم تُفعَّل الشهادة المستلمة. */
    fun renew(otp: CharArray, now: Long = System.currentTimeMillis()) = synchronized(lock) {
        // The try/finally wipes the OTP characters on every exit path, including the format and
        // state checks.
        try {
            // All the preconditions run before any key generation or network use: OTP format,
            // UNIT_READY, no pending or unknown renewal, environment permission, then
            // connectivity.
            require(otp.size == 6 && otp.all { it in '0'..'9' }) { "OTP يجب أن يكون 6 أرقام من بوابة فاتورة" }
            require(state() == "UNIT_READY") { "التجديد لوحدة مكتملة الربط على هذا الجهاز فقط" }
            // renewalState reports a stored REQUESTING as UNKNOWN, so a request that never
            // recorded its outcome blocks a new one.
            require(renewalState() !in setOf("REQUESTING", "UNKNOWN")) {
                "نتيجة طلب تجديد سابق مجهولة؛ تحقق من بوابة فاتورة ثم ألغِ الطلب السابق قبل طلب جديد"
            }
            requireAllowed()
            require(online()) { "لا يتوفر اتصال إنترنت؛ لم يبدأ طلب التجديد" }

            val onboarding = source()
            val profile = SimulationProfile.parse(onboarding.getJSONObject("profile"))
            // The request is authorized with the currently active unit certificate, checked at `now`.
            val activeIdentity = unitIdentity(now)

            // A new key pair and CSR for the same profile. The private key bytes are zeroed once
            // they are encoded into the payload.
            val material = SimulationCsr.generate(profile, environment)
            val payload = try {
                JSONObject()
                    .put("state", "REQUESTING")
                    .put("csr", material.csrPem)
                    .put("privateKey", Base64.getEncoder().encodeToString(material.privatePkcs8))
                    .put("publicKey", Base64.getEncoder().encodeToString(material.publicKey))
                    .put("requestedAtUtc", now)
            } finally { material.privatePkcs8.fill(0) }
            // The pending request, including its new key pair, is stored before sending.
            vault.putJson("renewal", payload)

            // The CSR PEM is Base64-encoded again for the request body. The OTP goes only to the
            // transport.
            val response = try {
                renewTransport(
                    environment.finalUrl,
                    Base64.getEncoder().encodeToString(material.csrPem.toByteArray()),
                    otp,
                    activeIdentity.authorization()
                )
            } catch (e: Exception) {
                // فشل الإرسال = نتيجة مجهولة؛ تُحفظ الحالة UNKNOWN ولا يعاد الطلب تلقائياً.
                payload.put("state", "UNKNOWN")
                vault.putJson("renewal", payload)
                throw IllegalStateException(
                    "نتيجة طلب التجديد مجهولة؛ الفواتير الضريبية الجديدة متوقفة حتى التحقق من البوابة. " +
                        "المفاتيح السابقة محفوظة ولا يعاد الطلب تلقائيًا"
                )
            }
            // The HTTP status is stored whatever the outcome, and summary shows it.
            payload.put("http", response.status)
            if (response.status != 200) {
                // 4xx عدا 408/409/429 = رفض صريح للطلب؛ باقي النتائج غير مؤكدة.
                val reject = response.status in 400..499 && response.status !in setOf(408, 409, 429)
                // Up to 4000 characters of the reply are kept for the summary's "reply" field.
                payload.put("state", if (reject) "REJECTED" else "UNKNOWN")
                    .put("body", response.body.take(4000))
                vault.putJson("renewal", payload)
                throw IllegalStateException(
                    (if (reject) "رفضت الهيئة طلب التجديد HTTP " else "نتيجة التجديد غير مؤكدة HTTP ") +
                        response.status + (if (reject) "؛ راجع OTP وصلاحيته. الشهادة الحالية ما زالت مستخدمة" else "؛ لا تكرر الطلب قبل التحقق")
                )
            }
            try {
                // The response must be complete and match the new key pair before it is staged.
                val body = runCatching { JSONObject(response.body) }.getOrElse {
                    throw IllegalArgumentException(it)
                }
                val token = body.getString("binarySecurityToken")
                val secret = body.getString("secret")
                require(token.length in 100..16000 && secret.length in 1..4096 && ':' !in token)
                val certificate = ZatcaCrypto.certificate(String(Base64.getDecoder().decode(token)))
                certificate.checkValidity()
                // The renewed certificate must match the new key in the payload, not the key
                // currently active in onboarding.
                require(certificate.publicKey.encoded.contentEquals(Base64.getDecoder().decode(payload.getString("publicKey"))))
                SimulationOnboarding.requireCertificateVat(certificate, profile.vat)

                // Parsing the text gives separate objects, so the staged records share nothing
                // with the active ones.
                val onboardingCopy = JSONObject(onboarding.toString())
                    .put("csr", payload.getString("csr"))
                    .put("privateKey", payload.getString("privateKey"))
                    .put("publicKey", payload.getString("publicKey"))
                // The binding is recomputed from the new CSR so the staged completion stays bound
                // once onboarding is replaced.
                val completionCopy = JSONObject(requireNotNull(progress()).toString())
                    .put("binding", binding(onboardingCopy))
                    .put("unitToken", token)
                    .put("unitSecret", secret)
                    .put("unitCertificateFingerprint", SandboxVault.sha256Hex(certificate.encoded))
                    .put("state", "UNIT_READY")

                // The renewed keys/certificate are staged in the renewal record, never
                // individually activated; finishRenewal() activates them afterwards.
                payload.put("state", "RECEIVED")
                    .put("onboarding", onboardingCopy)
                    .put("completion", completionCopy)
                    .put("previous", JSONObject().put("onboarding", onboarding).put("completion", requireNotNull(progress())))
                vault.putJson("renewal", payload)
            } catch (e: Exception) {
                // Nothing has been activated yet, so the active onboarding and completion still
                // hold the previous keys and certificate.
                payload.put("state", "UNKNOWN")
                vault.putJson("renewal", payload)
                throw IllegalStateException(
                    "تعذر اعتماد الشهادة المجددة؛ الفواتير الضريبية الجديدة متوقفة حتى مراجعة النتيجة. المفاتيح السابقة محفوظة"
                )
            }
            // Activates the staged records at once. If this fails, the record stays RECEIVED and
            // the next state() call tries again.
            finishRenewal()
        } finally {
            otp.fill('\u0000')
        }
    }

    // Reports NONE when the record is missing or cannot be read. A stored REQUESTING is shown as
    // UNKNOWN.
    fun renewalState(): String = runCatching {
        if (!vault.exists("renewal")) "NONE"
        else vault.json("renewal").getString("state").let { if (it == "REQUESTING") "UNKNOWN" else it }
    }.getOrDefault("NONE")

    // Called under the lock by state() and renew(). If it is interrupted before the last write,
    // the record stays RECEIVED. The next call then repeats every write with the same archive key
    // and the same content.
    private fun finishRenewal() {
        if (renewalState() != "RECEIVED") return
        // Archive the previous chain first, then activate the staged records and
        // mark the renewal as applied.
        val pending = vault.json("renewal")
        // The archive key comes from the request time, so it is the same on every repeat.
        val archive = "cycle-renewal-" + pending.getLong("requestedAtUtc")
        vault.putJson(archive, pending.getJSONObject("previous"))
        vault.putJson("onboarding", pending.getJSONObject("onboarding"))
        vault.putJson(
            "completion",
            pending.getJSONObject("completion")
        )
        // The APPLIED record keeps only the state, the time and the HTTP status. The staged key
        // copies and the previous chain are dropped from it.
        vault.putJson(
            "renewal",
            JSONObject()
                .put("state", "APPLIED")
                .put("requestedAtUtc", pending.getLong("requestedAtUtc"))
                .put("http", pending.optInt("http"))
        )
    }

    /** مخرج يدوي: يؤرشف طلب التجديد المعلّق مع ملاحظة التحقق ثم يمسحه. */
    fun resolveRenewalNotDone(note: String) = synchronized(lock) {
        // Only for UNKNOWN or REJECTED, where REQUESTING counts as UNKNOWN. The pending record and
        // the operator's note are archived, and renewal returns to NONE so renew can run again.
        require(renewalState() in setOf("UNKNOWN", "REJECTED")) { "لا يوجد طلب تجديد معلّق" }
        require(note.trim().length in 5..300) { "اكتب ما تحققت منه في بوابة فاتورة" }
        val renewal = vault.json("renewal")
        // The archive key uses the request time, or 0 if the record has none.
        vault.putJson(
            "cycle-renewal-not-done-" + renewal.optLong("requestedAtUtc"),
            renewal.put("decision", note.trim()).put("decidedAtUtc", System.currentTimeMillis())
        )
        vault.putJson("renewal", JSONObject().put("state", "NONE"))
    }

    // True only when the expiry is known and now is at or past it. A missing or unreadable
    // certificate gives false.
    fun certificateUnusable(now: Long = System.currentTimeMillis()): Boolean =
        unitCertificateNotAfter()?.let { now >= it } == true

    // إعادة ربط نفس الوحدة عند تجديد مجهول النتيجة أو شهادة منتهية: تُؤرشف الحالة السابقة
    // ثم يُولَّد زوج مفاتيح وCSR جديدان لنفس الملف بدون OTP.
    fun relinkSameUnit(note: String) = synchronized(lock) {
        // Allowed only for an unknown renewal or an expired unit certificate. It reads onboarding
        // directly rather than through source(), so it works in any onboarding state. Unreadable
        // completion or renewal records are archived as empty objects.
        require(note.trim().length in 5..300) { "اكتب سبب إعادة الربط وما تحققت منه" }
        require(renewalState() == "UNKNOWN" || certificateUnusable()) {
            "إعادة ربط نفس الوحدة لتجديد مجهول النتيجة أو شهادة منتهية فقط؛ استخدم التجديد العادي"
        }
        val old = vault.json("onboarding")
        val profile = SimulationProfile.parse(old.getJSONObject("profile"))
        vault.putJson(
            "cycle-relink-${System.currentTimeMillis()}",
            JSONObject().put("onboarding", old)
                .put("completion", runCatching { vault.json("completion") }.getOrDefault(JSONObject()))
                .put("renewal", runCatching { vault.json("renewal") }.getOrDefault(JSONObject()))
                .put("decision", note.trim())
        )
        // The fresh key pair and CSR put onboarding in CSR_READY. The changed CSR unbinds the old
        // completion, and the renewal record is reset to NONE.
        val material = SimulationCsr.generate(profile, environment)
        try {
            vault.putJson(
                "onboarding",
                JSONObject()
                    .put("profile", profile.json())
                    .put("state", "CSR_READY")
                    .put("csr", material.csrPem)
                    .put("privateKey", Base64.getEncoder().encodeToString(material.privatePkcs8))
                    .put("publicKey", Base64.getEncoder().encodeToString(material.publicKey))
            )
        } finally {
            material.privatePkcs8.fill(0)
        }
        vault.putJson("renewal", JSONObject().put("state", "NONE"))
    }

    companion object {
        /**
         * Held in the companion, so every instance in the process uses the same lock.
         */
        private val lock = Any()

        /**
         * These always point to the simulation environment, whatever the environment of a given
         * instance.
         */
        val CHECK_URL: String get() = ZatcaEnvironment.SIMULATION.checkUrl
        val FINAL_URL: String get() = ZatcaEnvironment.SIMULATION.finalUrl

        /**
         * Takes at most 100 entries from each of the three arrays and skips entries that are not
         * objects. A null result gives an empty array. source must contain a profile with vat and
         * name, or getJSONObject and getString throw.
         */
        internal fun issues(result: JSONObject?, source: JSONObject): JSONArray {
            val output = JSONArray()
            if (result == null) return output
            val validation = result.optJSONObject("validationResults")
            val messages = listOf(
                result.optJSONArray("errors"),
                validation?.optJSONArray("errorMessages"),
                validation?.optJSONArray("warningMessages")
            ).filterNotNull().flatMap { array -> (0 until minOf(array.length(), 100)).mapNotNull { array.optJSONObject(it) } }
            for (message in messages) {
                var code = message.optString("code")
                // An empty code, or one with spaces or over 80 characters, becomes
                // REMOTE_VALIDATION.
                if (!code.matches(Regex("[A-Za-z0-9_.:-]{1,80}"))) code = "REMOTE_VALIDATION"
                var text = message.optString("message").take(2000)
                // Mask known secrets and identifying values, then long tokens, long numbers and markup.
                for (secret in listOf(
                    source.optString("token"),
                    source.optString("secret"),
                    source.optString("privateKey"),
                    result.optString("binarySecurityToken"),
                    result.optString("secret"),
                    source.getJSONObject("profile").getString("vat"),
                    source.getJSONObject("profile").getString("name")
                )) {
                    // Blank values are skipped, because replacing an empty string would insert the
                    // mask between every character.
                    if (secret.isNotBlank()) text = text.replace(secret, "[محجوب]")
                }
                // Example: a 40-character Base64 run, a 15-digit number or a tag such as
                // "<cbc:ID>" each become the mask text.
                val masked = Regex("[A-Za-z0-9+/=]{32,}|[0-9]{7,}|<[^>]*>").replace(text, "[محجوب]")
                // The text is first cut to 2000 characters, then masked, stripped of control
                // characters and cut to 1000.
                val clean = masked.filterNot { it.isISOControl() }.take(1000)
                output.put(JSONObject().put("code", code).put("message", clean))
            }
            return output
        }

        /**
         * Sends the renewal as a PATCH with the OTP in a header and only the CSR in the JSON body.
         * Redirects are off, so the request cannot move to another host.
         */
        private fun patch(url: String, csrBase64: String, otp: CharArray, authorization: String): SimulationResponse {
            // Only the final-certificate URL of a known environment is accepted.
            require(ZatcaEnvironment.entries.any { it.finalUrl == url })
            // The require above limits the URL to a known HTTPS final URL before the connection is
            // opened.
            val connection = (URL(url).openConnection() as HttpsURLConnection)
            try {
                connection.apply {
                    instanceFollowRedirects = false; connectTimeout = 20000; readTimeout = 30000
                    requestMethod = "PATCH"; doOutput = true
                    setRequestProperty("Authorization", authorization); setRequestProperty("OTP", String(otp))
                    setRequestProperty("Accept-Version", "V2"); setRequestProperty("Accept-Language","en")
                    setRequestProperty("Accept", "application/json"); setRequestProperty("Content-Type", "application/json")
                }
                val payload = JSONObject().put("csr", csrBase64).toString().toByteArray()
                // Fixed-length streaming sends exactly the payload's byte count without buffering
                // the body.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
                val status = connection.responseCode
                // Non-2xx bodies come from errorStream, which can be null. In that case the body
                // is empty. The body read is limited to 131072 bytes.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                return SimulationResponse(status, stream?.use { String(it.readBounded(131072)) }.orEmpty())
            } finally { connection.disconnect() }
        }

        /**
         * Works like patch but as a POST with the caller's body. It accepts the check or final URL
         * of any known environment.
         */
        private fun post(url: String, body: String, authorization: String): SimulationResponse {
            require(ZatcaEnvironment.entries.any { url == it.checkUrl || url == it.finalUrl })
            val connection = (URL(url).openConnection() as HttpsURLConnection)
            try {
                connection.apply {
                    instanceFollowRedirects = false; connectTimeout = 20000; readTimeout = 30000
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Authorization", authorization); setRequestProperty("Accept-Version", "V2")
                    setRequestProperty("Accept-Language","en")
                    setRequestProperty("Accept", "application/json"); setRequestProperty("Content-Type", "application/json")
                }
                val bytes = body.toByteArray(); connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                return SimulationResponse(
                    status,
                    stream?.use { String(it.readBounded(131_072)) }.orEmpty()
                )
            } finally { connection.disconnect() }
        }
    }
}
