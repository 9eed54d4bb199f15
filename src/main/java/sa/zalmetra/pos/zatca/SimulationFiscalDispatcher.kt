/*
 * Seals fiscal documents into signed packets, one unit at a time and in strict counter order, then
 * sends them to the simulation clearance or reporting endpoint. Each step is recorded as a
 * transmission event in the archive. seal runs in a database transaction, chaining each packet to
 * the unit's previous invoice hash and re-checking the signed envelope before archiving it.
 * sendNext takes the unit's first open packet and uses its latest event to decide whether to wait,
 * pause, mark an interrupted send as unknown, or transmit. Before transmitting it verifies the
 * stored XML and signature and records SENDING ahead of the network call. The authorize methods
 * let an active ADMIN reopen a packet, and printableXml hands out the XML that may be given to the
 * customer.
 */
package sa.zalmetra.pos.zatca

import androidx.room.withTransaction
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.fiscal.FiscalPacketDraft
import sa.zalmetra.pos.fiscal.FiscalPacketEntity
import sa.zalmetra.pos.fiscal.FiscalSandboxExport
import sa.zalmetra.pos.fiscal.FiscalTransmissionArchive
import sa.zalmetra.pos.fiscal.FiscalTransmissionEventEntity

/**
 * The transport takes URL, body and authorization value, and defaults to
 * SimulationEndpoints::post. The online check can be swapped so connectivity is decided by the
 * caller.
 */
class SimulationFiscalDispatcher(
    private val db: AppDatabase,
    private val completion: SimulationCompletion,
    private val online: () -> Boolean = { true },
    private val transport: (String, String, String) -> SimulationResponse =
        SimulationEndpoints::post
) {
    private val archive = FiscalTransmissionArchive(db)
    // The getter calls db.fiscalTransmission() again on every access instead of holding one
    // instance.
    private val dao get() = db.fiscalTransmission()

    suspend fun seal(documentId: String, now: Long = System.currentTimeMillis()):
        FiscalPacketEntity = db.withTransaction {
            // Sealing is idempotent: an existing packet is returned unchanged, so a repeated call
            // never signs again or uses up another counter value.
            dao.packet(documentId)?.let { return@withTransaction it }
            val document = db.fiscalDocuments().document(documentId)
                ?: throw IllegalArgumentException("Fiscal document not found")
            val profile = completion.verifiedCompanyData().first
            require(document.unitId == profile.unitId) {
                "المستند يخص وحدة غير وحدة المحاكاة المعتمدة"
            }
            val standard = document.subtype == "STANDARD"
            // The first character of invoiceType enables STANDARD documents and the second enables
            // every other subtype, with '1' meaning enabled; for example "10" allows only standard
            // invoices.
            require((if (standard) profile.invoiceType[0] else profile.invoiceType[1]) == '1') {
                "نوع الفاتورة غير مفعّل على هذه الوحدة"
            }
            val last = dao.lastPacket(document.unitId)
            // Numbers must follow the unit's last packet counter exactly, so a unit's first
            // document must be number 1, and sealing 1, 2 then 4 fails at 4.
            require(document.number == (last?.icv ?: 0L) + 1L) {
                "يجب ختم المستندات بالتسلسل دون فجوات"
            }
            // Only the unit's first packet uses this fixed initial hash; every later packet chains
            // to the invoiceHash of the packet before it.
            val previousHash = last?.invoiceHash
                ?: "NWZlY2ViNjZmZmM4NmYzOGQ5NTI3ODZjNmQ2OTZjNzljMmRiYzIzOWRkNGU5MWI0NjcyOWQ3M2EyN2ZiNTdlOQ=="
            val unsigned = FiscalSandboxExport(db).build(document.id, previousHash)
            val signer = completion.unitSigner()
            val signed = signer.sign(
                signer.prepare(unsigned, document.number, previousHash),
                "simulation-unit",
                now
            )
            val envelope = ZatcaXml.simulationEnvelope(signed, profile.vat)
            // The envelope parsed back from the signed XML must agree with the document. A
            // mismatch throws inside the transaction, so nothing is archived.
            require(
                envelope.uuid == document.id && envelope.icv == document.number &&
                    envelope.pih == previousHash && envelope.standard == standard
            )
            // The fingerprint of the current certificate is stored with the packet so sendNext can
            // later tell whether the unit's certificate has changed since sealing.
            val identity = completion.unitIdentity(now)
            archive.seal(
                FiscalPacketDraft(
                    documentId = document.id,
                    uuid = envelope.uuid,
                    icv = envelope.icv,
                    invoiceHash = envelope.hash,
                    previousInvoiceHash = previousHash,
                    signedXml = signed.toByteArray(Charsets.UTF_8),
                    certificateFingerprint = SandboxVault.sha256Hex(identity.certificate.encoded)
                ),
                now
            )
        }

    // Each seal runs in its own transaction, so a failure stops the loop but keeps the documents
    // already sealed. The count returned is at most limit.
    suspend fun sealPending(unitId: String, now: Long = System.currentTimeMillis(), limit: Int = 500): Int {
        var sealed = 0
        dao.unsealed(unitId, limit).forEach {
            seal(it.id, now)
            sealed++
        }
        return sealed
    }

    // Every packet must already have at least one event; requireNotNull throws otherwise.
    suspend fun states(unitId: String): List<Pair<FiscalPacketEntity, String>> =
        dao.packets(unitId).map { packet ->
            val state = dao.lastEvent(packet.documentId)
                .let { requireNotNull(it).state }
            packet to state
        }

    // Returns EMPTY, PAUSED, DEFERRED or UNKNOWN, or the state of the event recorded for the
    // response.
    suspend fun sendNext(unitId: String, now: Long = System.currentTimeMillis()): String {
        val packet = dao.firstOpen(unitId) ?: return "EMPTY"
        val last = dao.lastEvent(packet.documentId)
            .let { requireNotNull(it) }
        // A paused retry stays blocked until authorizePausedRetry records a new event.
        if (last.state == "RETRY_AUTHORIZED" &&
            last.authorityStatus == "AUTO_RETRY_PAUSED"
        ) return "PAUSED"
        // The retry time is read from the first issue object. If atUtc is missing, optLong yields
        // 0, so the packet is not deferred.
        if (last.state == "RETRY_AUTHORIZED" &&
            last.authorityStatus in setOf("AUTO_RETRY", "MANUAL_REVIEW") &&
            JSONArray(last.issuesJson).optJSONObject(0)?.optJSONObject("retry")
                ?.let { now < it.optLong("atUtc") } == true
        ) return "DEFERRED"
        // A SENDING event as the latest one means an earlier call stopped between markSending and
        // recording the outcome. It is marked UNKNOWN with the INTERRUPTED note and is never
        // resent here.
        if (last.state == "SENDING") {
            archive.markUnknown(packet.documentId, null, INTERRUPTED, now)
            return "UNKNOWN"
        }
        // Connectivity is checked only after the pause, deferral and interruption cases, so those
        // are still handled while offline.
        require(online()) { "لا يتوفر اتصال إنترنت؛ لم يبدأ الإرسال" }
        // Only PACKAGED or RETRY_AUTHORIZED packets are sent; any other state needs authorizeRetry
        // first.
        require(last.state == "PACKAGED" || last.state == "RETRY_AUTHORIZED") {
            "نتيجة سابقة مجهولة تحتاج مراجعة؛ لن يعاد الإرسال تلقائيًا"
        }
        val profile = completion.verifiedCompanyData().first
        val identity = completion.unitIdentity(now)
        val xml = String(packet.signedXml, Charsets.UTF_8)
        val envelope = ZatcaXml.simulationEnvelope(xml, profile.vat)
        // The stored XML is parsed again and must still match the packet's uuid, hash and counter
        // before it is sent.
        require(envelope.uuid == packet.uuid && envelope.hash == packet.invoiceHash &&
            envelope.icv == packet.icv)
        // The current certificate is used if its fingerprint matches the one stored at sealing;
        // otherwise the certificate embedded in the XML is used, provided its fingerprint and VAT
        // number match.
        val verificationCertificate =
            if (SandboxVault.sha256Hex(identity.certificate.encoded) == packet.certificateFingerprint) {
                identity.certificate
            } else {
                // الشهادة الحالية لا تطابق بصمة الختم؛ تُستخدم الشهادة المضمّنة
                // بعد مطابقة بصمتها ورقمها الضريبي.
                ZatcaXml.embeddedCertificate(xml).also {
                    require(SandboxVault.sha256Hex(it.encoded) == packet.certificateFingerprint) {
                        "شهادة المستند المختوم لا تطابق ما سُجّل عند الختم؛ يلزم مراجعة"
                    }
                    SimulationOnboarding.requireCertificateVat(it, profile.vat)
                }
            }
        ZatcaXml.verifySignature(envelope, verificationCertificate)
        val isClearance = packet.endpointKind == "CLEARANCE"
        // Standard invoices must go to clearance and all other subtypes to reporting.
        require(envelope.standard == isClearance)
        // تسجيل حالة الإرسال قبل الاتصال؛ إن توقف التطبيق تُعامل لاحقًا كنتيجة مجهولة.
        archive.markSending(packet.documentId, now)
        // Any transport exception is recorded as UNKNOWN with no status, because the request may
        // or may not have reached the endpoint.
        val response = try {
            transport(
                if (isClearance) completion.environment.clearanceUrl
                else completion.environment.reportingUrl,
                envelope.body(),
                identity.authorization()
            )
        } catch (e: Exception) {
            archive.markUnknown(packet.documentId, null, "[]", now)
            return "UNKNOWN"
        }
        // A body that is not JSON gives a null root, and if unitIssues throws, the issues fall
        // back to an empty array.
        val root = kotlin.runCatching { JSONObject(response.body) }.getOrNull()
        val issues = kotlin.runCatching { completion.unitIssues(requireNotNull(root)).toString() }
            .getOrDefault("[]")
        val outcome = try {
            ZatcaResponses.parse(
                ZatcaExpected(envelope.uuid, envelope.icv, envelope.hash, isClearance),
                response.status,
                response.body,
                response.retryAfterMs
            ) { candidate -> ZatcaXml.simulationEnvelope(candidate, profile.vat) }
        } catch (e: Exception) {
            // When the response cannot be parsed, the status is kept only if it is a valid HTTP
            // code between 100 and 599.
            archive.markUnknown(
                packet.documentId,
                response.status.takeIf { code -> code in 100..599 },
                issues,
                now
            )
            return "UNKNOWN"
        }
        when (outcome.state) {
            "REPORTED" -> archive.markReported(
                packet.documentId,
                response.status,
                "REPORTED",
                issues,
                now
            )
            "CLEARED" -> {
                // A CLEARED outcome must carry the cleared XML; that XML is archived alongside the
                // event.
                val cleared = requireNotNull(outcome.cleared)
                archive.markCleared(
                    packet.documentId,
                    response.status,
                    "CLEARED",
                    issues,
                    cleared.toByteArray(Charsets.UTF_8),
                    now
                )
            }
            "REJECTED" -> archive.markRejected(
                packet.documentId,
                response.status,
                "REJECTED",
                issues,
                now
            )
            "RETRY" -> if (FiscalRetryPolicy.automatic(isClearance, response.status)) {
                val attempt = dao.attemptCount(packet.documentId)
                // The previous cycle is only read when this send followed a RETRY_AUTHORIZED
                // event; any other earlier state starts a new cycle.
                val previousCycle = if (last.state == "RETRY_AUTHORIZED") {
                    JSONArray(last.issuesJson).optJSONObject(0)?.optJSONObject("retry")
                } else null
                // Takes cycleAttempt, or attempt if absent, clamps it to 0..8 and adds one. With
                // no previous cycle the result is 1; with a previous cycleAttempt of 7 it is 8,
                // which pauses.
                val cycle = (previousCycle?.let {
                    it.optInt("cycleAttempt", it.optInt("attempt"))
                } ?: 0).coerceIn(0, 8) + 1
                val paused = cycle >= 8
                // atUtc is now plus the policy delay; addExact throws ArithmeticException on
                // overflow instead of wrapping.
                val issueList = JSONArray().put(
                    JSONObject().put(
                        "retry",
                        JSONObject()
                            .put(
                                "atUtc",
                                Math.addExact(
                                    now,
                                    FiscalRetryPolicy.delayMs(cycle, outcome.retryAfterMs)
                                )
                            )
                            .put("attempt", attempt)
                            .put("cycleAttempt", cycle)
                    )
                )
                // When paused, a second entry explains the stop and asks for review of the same
                // document.
                if (paused) issueList.put(
                    JSONObject()
                        .put("code", "AUTO_RETRY_LIMIT")
                        .put(
                            "message",
                            "توقفت المحاولات التلقائية بعد ثماني محاولات. راجع الاتصال ورد الهيئة ثم اعتمد المتابعة بنفس المستند."
                        )
                )
                val responseIssues = JSONArray(issues)
                // Keeps the list at no more than 100 entries: the retry object, the optional limit
                // notice, then up to 98 or 99 response issues.
                val maximum = if (paused) 98 else 99
                for (index in 0 until minOf(responseIssues.length(), maximum)) {
                    issueList.put(responseIssues.get(index))
                }
                archive.scheduleRetry(
                    packet.documentId,
                    response.status,
                    issueList.toString(),
                    now,
                    paused
                )
            } else archive.markUnknown(packet.documentId, response.status, issues, now)
            else -> archive.markUnknown(
                packet.documentId,
                response.status.takeIf { code -> code in 100..599 },
                issues,
                now
            )
        }
        // The result is read back from the event the archive just wrote. MANUAL_REVIEW and final
        // outcomes return the event state itself.
        val scheduledEvent = dao.lastEvent(packet.documentId).let { requireNotNull(it) }
        return when (scheduledEvent.authorityStatus) {
            "AUTO_RETRY_PAUSED" -> "PAUSED"
            "AUTO_RETRY" -> "DEFERRED"
            else -> scheduledEvent.state
        }
    }

    suspend fun authorizeRetry(
        documentId: String,
        reason: String,
        userId: String,
        now: Long = System.currentTimeMillis()
    ): FiscalTransmissionEventEntity = db.withTransaction {
        // Runs in a transaction; the user must exist, be active and hold the ADMIN role.
        val user = db.securityDao().findUserById(userId)
        require(user?.isActive == true && user.role == "ADMIN") {
            "اعتماد إعادة الإرسال لمدير النظام فقط"
        }
        // The reason is trimmed, and the result must be 5 to 300 characters long.
        require(reason.trim().length in 5..300) { "اكتب سبب المراجعة" }
        archive.authorizeReviewedRetry(
            documentId,
            JSONArray()
                .put(
                    JSONObject()
                        .put("review", reason.trim())
                        .put("approvedBy", user.id)
                )
                .toString(),
            now
        )
    }

    suspend fun authorizePausedRetry(
        documentId: String,
        reason: String,
        userId: String,
        now: Long = System.currentTimeMillis()
    ): FiscalTransmissionEventEntity = db.withTransaction {
        val user = db.securityDao().findUserById(userId)
        require(user?.isActive == true && user.role == "ADMIN") {
            "اعتماد متابعة الإرسال لمدير النظام فقط"
        }
        require(reason.trim().length in 5..300) { "اكتب سبب المراجعة" }
        val paused = requireNotNull(dao.lastEvent(documentId))
        // Only a packet whose latest event is AUTO_RETRY_PAUSED can be continued this way.
        require(paused.authorityStatus == "AUTO_RETRY_PAUSED")
        // getJSONObject and getLong throw JSONException if the stored retry entry is missing.
        val retryAt = JSONArray(paused.issuesJson).getJSONObject(0)
            .getJSONObject("retry").getLong("atUtc")
        // Keeps the scheduled retry time but resets cycleAttempt to 0, so the next automatic cycle
        // starts at 1 with a fresh budget of eight attempts.
        archive.authorizePausedRetry(
            documentId,
            JSONArray()
                .put(JSONObject().put("retry", JSONObject().put("atUtc", retryAt).put("cycleAttempt", 0)))
                .put(JSONObject().put("review", reason.trim()).put("approvedBy", user.id))
                .toString(),
            now
        )
    }

    suspend fun printableXml(documentId: String): String {
        val packet = dao.packet(documentId).let { requireNotNull(it) }
        // Non-clearance packets return their signed XML as it is. Clearance packets return only
        // the cleared XML, and only once the latest event is CLEARED.
        if (packet.endpointKind != "CLEARANCE") return String(packet.signedXml, Charsets.UTF_8)
        val last = dao.lastEvent(documentId)
        require(last?.state == "CLEARED") { "لا تسلّم الفاتورة القياسية قبل التخليص" }
        return String(
            requireNotNull(dao.clearance(documentId)).clearedXml,
            Charsets.UTF_8
        )
    }

    companion object {
        /**
         * These are the three outcome states written by markReported, markCleared and markRejected
         * in sendNext.
         */
        val FINAL = setOf("REPORTED", "CLEARED", "REJECTED")
        /**
         * This is a one-element issues array with an interrupted message, stored when a leftover
         * SENDING event is found.
         */
        private val INTERRUPTED = JSONArray().put(
            JSONObject().put(
                "interrupted",
                "توقف التطبيق أثناء الإرسال؛ تحقق من بوابة الهيئة ثم سجّل المراجعة"
            )
        ).toString()
    }
}
