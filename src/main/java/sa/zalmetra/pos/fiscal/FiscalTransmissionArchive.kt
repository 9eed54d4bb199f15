/*
 * Seals signed fiscal invoice packets into a per-unit chain and records each transmission step as
 * an append-only, hash-linked event log. seal checks a draft against its issued phase-two
 * document, checks ICV continuity and previous-hash linkage against the unit's last packet, stores
 * a copy and writes a PACKAGED event. The mark, schedule and authorize methods move a document
 * forward by appending events, each allowed only from the state of the latest event, inside a Room
 * transaction. markCleared also stores the authority-returned XML with its CLEARED event. A
 * document goes through seal first, then markSending, then one outcome or a retry path.
 * LATEST_STATE holds a correlated SQL subquery for a document's latest transmission state.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.withTransaction
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import sa.zalmetra.pos.data.AppDatabase

/**
 * The outer query must alias its table as p; with no events, the subquery yields null.
 */
const val LATEST_STATE =
    "(SELECT e.state FROM fiscal_transmission_events e " +
        "WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1)"

class FiscalTransmissionArchive(private val db: AppDatabase) {
    private val dao: FiscalTransmissionDao get() = db.fiscalTransmission()

    /**
     * Runs as one transaction, so the lookup, chain check, packet insert and PACKAGED event are
     * committed together or not at all. Sealing the same envelope again returns the stored row
     * instead of failing.
     */
    suspend fun seal(draft: FiscalPacketDraft, now: Long = System.currentTimeMillis()): FiscalPacketEntity = db.withTransaction {
        val document = requireNotNull(db.fiscalDocuments().document(draft.documentId)) { "Fiscal document not found" }
        // Checked before the ISSUED check so development documents get their own message.
        check(document.lifecycle != "DEVELOPMENT_ONLY") { "Development documents never reach a customer archive" }
        check(document.lifecycle == "ISSUED") { "Unsupported fiscal lifecycle" }
        require(document.mode == "PHASE_TWO") { "Only phase-two documents are signed and transmitted" }
        // The ICV must be positive and equal the document number, e.g. document number 42 needs
        // icv 42.
        require(draft.icv > 0L && draft.icv == document.number) { "ICV must match the sealed unit sequence" }
        // Only a format check: fromString throws IllegalArgumentException on a malformed uuid and
        // the result is discarded.
        UUID.fromString(draft.uuid)
        requireHash(draft.invoiceHash, "invoice hash"); requireHash(draft.previousInvoiceHash, "previous invoice hash")
        require(draft.certificateFingerprint.matches(Regex("[A-Fa-f0-9]{64}"))) { "Invalid certificate fingerprint" }
        require(draft.signedXml.isNotEmpty() && draft.signedXml.size <= MAX_XML_BYTES) { "Signed XML size is invalid" }
        // Decodes the whole payload as UTF-8 and only looks for the substring; it does not parse
        // the XML.
        require(String(draft.signedXml, Charsets.UTF_8).contains("Invoice")) { "Signed payload is not an invoice XML" }
        // The endpoint kind chosen here is stored on the packet and later checked by markReported
        // and markCleared.
        val endpoint = when (document.subtype) {
            "SIMPLIFIED" -> "REPORTING"
            "STANDARD" -> "CLEARANCE"
            else -> error("Unsupported fiscal subtype")
        }
        val payloadHash = sha256(draft.signedXml)
        // signedXml is copied so later changes to the caller's array cannot alter the stored
        // bytes; the fingerprint is lowercased so hex case does not affect sameEnvelope.
        val packet = FiscalPacketEntity(
            document.id, document.unitId, draft.uuid, draft.icv, draft.invoiceHash, draft.previousInvoiceHash,
            draft.signedXml.copyOf(), payloadHash, draft.certificateFingerprint.lowercase(), endpoint, now,
        )
        // Must run before the chain check: after a first seal, lastPacket returns this same
        // packet, so a repeat call would fail continuity.
        val existing = dao.packet(document.id)
        if (existing != null) {
            require(existing.sameEnvelope(packet)) { "Document packet already sealed with different content" }
            return@withTransaction existing
        }
        // The first packet of a unit has no predecessor and is accepted with any valid ICV.
        // Otherwise, if the last icv is 41, this one must be 42 and name the last invoiceHash;
        // addExact throws ArithmeticException at Long.MAX_VALUE.
        dao.lastPacket(document.unitId)?.let { last ->
            require(packet.icv == Math.addExact(last.icv, 1L)) { "Fiscal ICV sequence is not continuous" }
            require(packet.previousInvoiceHash == last.invoiceHash) { "Previous invoice hash does not match the sealed chain" }
        }
        dao.insertPacket(packet)
        // With no previous event this becomes ordinal 1 with an empty previous hash.
        appendEvent(packet, null, "PACKAGED", payloadHash, null, "", "[]", now)
        packet
    }

    /**
     * Only PACKAGED or RETRY_AUTHORIZED may start a send, so every resend needs a retry event
     * first.
     */
    suspend fun markSending(documentId: String, now: Long = System.currentTimeMillis()) =
        transition(documentId, setOf("PACKAGED", "RETRY_AUTHORIZED"), "SENDING", status = null, authority = "", issues = "[]", now = now)

    suspend fun markUnknown(
        documentId: String, httpStatus: Int?, issuesJson: String, now: Long = System.currentTimeMillis(),
    ) = transition(documentId, setOf("SENDING"), "UNKNOWN", httpStatus, "", issuesJson, now)

    /**
     * Both variants land in RETRY_AUTHORIZED; paused only changes the recorded authority status to
     * AUTO_RETRY_PAUSED.
     */
    suspend fun scheduleRetry(
        documentId: String, httpStatus: Int, issuesJson: String, now: Long, paused: Boolean = false,
    ) = transition(
        documentId, setOf("SENDING"), "RETRY_AUTHORIZED",
        httpStatus, if (paused) "AUTO_RETRY_PAUSED" else "AUTO_RETRY",
        issuesJson, now,
    )

    // A paused automatic retry can only be resumed through manual review.
    suspend fun authorizePausedRetry(documentId: String, issuesJson: String, now: Long) = db.withTransaction {
        // Reads the latest event itself because transition checks only the state, not the
        // authority status.
        val current = requireNotNull(dao.lastEvent(documentId))
        require(current.state == "RETRY_AUTHORIZED" &&
            current.authorityStatus == "AUTO_RETRY_PAUSED")
        transition(
            documentId, setOf("RETRY_AUTHORIZED"), "RETRY_AUTHORIZED",
            status = null, authority = "MANUAL_REVIEW", issues = issuesJson, now = now,
        )
    }

    /**
     * UNKNOWN is left only through this reviewed path.
     */
    suspend fun authorizeReviewedRetry(
        documentId: String, issuesJson: String, now: Long = System.currentTimeMillis(),
    ) = transition(
        documentId, setOf("UNKNOWN"), "RETRY_AUTHORIZED",
        status = null, authority = "MANUAL_REVIEW", issues = issuesJson, now = now,
    )

    suspend fun markRejected(
        documentId: String, httpStatus: Int, authorityStatus: String, issuesJson: String,
        now: Long = System.currentTimeMillis(),
    ): FiscalTransmissionEventEntity {
        // A rejection must carry a non-blank authority status that is not one of the success
        // values.
        require(authorityStatus.isNotBlank() && authorityStatus !in setOf(
            "REPORTED", "CLEARED",
        ))
        return transition(
            documentId, setOf("SENDING"), "REJECTED",
            httpStatus, authorityStatus, issuesJson, now,
        )
    }

    suspend fun markReported(
        documentId: String, httpStatus: Int, authorityStatus: String, issuesJson: String,
        now: Long = System.currentTimeMillis(),
    ): FiscalTransmissionEventEntity {
        require(authorityStatus == "REPORTED")
        // Passing REPORTING restricts this to packets sealed for a simplified document.
        return transition(
            documentId, setOf("SENDING"), "REPORTED",
            httpStatus, authorityStatus, issuesJson, now, "REPORTING",
        )
    }

    // Clearance authority and the exact authority-cleared bytes become terminal together.
    suspend fun markCleared(
        documentId: String, httpStatus: Int, authorityStatus: String, issuesJson: String,
        clearedXml: ByteArray, now: Long = System.currentTimeMillis(),
    ) = db.withTransaction {
        require(authorityStatus == "CLEARED")
        require(clearedXml.isNotEmpty() && clearedXml.size <= MAX_XML_BYTES &&
            String(clearedXml, Charsets.UTF_8).contains("Invoice"))
        // Repeats transition's checks inline so the clearance row is inserted in the same
        // transaction as the CLEARED event.
        val packet = requireNotNull(dao.packet(documentId))
        require(packet.endpointKind == "CLEARANCE")
        // A second clearance for the same document is refused even before the state check.
        require(dao.clearance(documentId) == null) { "Clearance artifact is already sealed" }
        val current = requireNotNull(dao.lastEvent(documentId))
        if (current.state != "SENDING") {
            throw IllegalArgumentException("Illegal fiscal transition ${current.state} -> CLEARED")
        }
        val event = appendEvent(
            packet, current, "CLEARED", packet.payloadSha256,
            httpStatus, authorityStatus, issuesJson, now,
        )
        // The stored hash covers the cleared bytes, while the event's request hash stays the
        // sealed payload hash.
        dao.insertClearance(FiscalClearanceEntity(documentId, clearedXml.copyOf(), sha256(clearedXml), now))
        event
    }

    private suspend fun transition(
        documentId: String, allowed: Set<String>, next: String,
        status: Int?, authority: String, issues: String, now: Long,
        endpoint: String? = null,
    ) = db.withTransaction {
        // Any failed check throws and rolls back the surrounding transaction, so no event is
        // written.
        val packet = requireNotNull(dao.packet(documentId))
        if (endpoint != null) require(packet.endpointKind == endpoint)
        val current = requireNotNull(dao.lastEvent(documentId))
        if (current.state !in allowed) throw IllegalArgumentException("Illegal fiscal transition ${current.state} -> $next")
        appendEvent(packet, current, next, packet.payloadSha256, status, authority, issues, now)
    }

    private suspend fun appendEvent(
        packet: FiscalPacketEntity, previous: FiscalTransmissionEventEntity?,
        state: String, requestHash: String, status: Int?, authority: String,
        issues: String, now: Long,
    ): FiscalTransmissionEventEntity {
        // Rejects unknown state names, HTTP codes outside 100..599, and authority text over 100
        // characters or with control characters.
        require(state in STATES)
        if (status != null) require(status in 100..599)
        require(authority.length <= 100 && authority.none(Char::isISOControl))
        // JSONArray throws JSONException unless issues is a JSON array; the re-serialized form is
        // both hashed and stored, so the two always match.
        val parsed = JSONArray(issues)
        require(parsed.length() <= 100 && issues.length <= 100_000)
        // Ordinals count up from the latest event, e.g. the third event gets 3.
        val ordinal = (previous?.ordinal ?: 0) + 1
        // The first event chains to an empty string; the hashed fields are joined with U+001F so
        // neighbouring values stay separated.
        val previousHash = previous?.eventHash ?: ""
        // Each event hash chains to the previous event's hash.
        val eventHash = sha256(listOf(
            packet.documentId, ordinal.toString(), state, requestHash,
            status?.toString().orEmpty(), authority, parsed.toString(), previousHash, now.toString(),
        ).joinToString("\u001F").toByteArray(Charsets.UTF_8))
        // Storing both previousHash and eventHash lets the chain be recomputed and compared event
        // by event.
        val event = FiscalTransmissionEventEntity(
            UUID.randomUUID().toString(), packet.documentId, ordinal, state,
            requestHash, status, authority, parsed.toString(), previousHash, eventHash, now,
        )
        dao.insertEvent(event)
        return event
    }

    /**
     * Compares content only: createdAt may differ, and the XML bytes are compared through
     * payloadSha256.
     */
    private fun FiscalPacketEntity.sameEnvelope(other: FiscalPacketEntity) = unitId == other.unitId &&
        uuid == other.uuid && icv == other.icv && invoiceHash == other.invoiceHash &&
        previousInvoiceHash == other.previousInvoiceHash && payloadSha256 == other.payloadSha256 &&
        certificateFingerprint == other.certificateFingerprint && endpointKind == other.endpointKind

    private fun requireHash(value: String, label: String) {
        // Checks only length 32..128 and absence of whitespace and control characters, not any
        // particular encoding.
        require(value.length in 32..128 && value.none(Char::isWhitespace) && value.none(Char::isISOControl)) { "Invalid $label" }
    }
    /**
     * Produces 64 lowercase hex characters.
     */
    private fun sha256(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value)
        .joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * 4 MiB, i.e. 4,194,304 bytes, applied to both signed and cleared XML.
         */
        private const val MAX_XML_BYTES = 4 * 1024 * 1024
        /**
         * appendEvent rejects any state name not listed here.
         */
        private val STATES = setOf(
            "PACKAGED", "SENDING", "UNKNOWN", "RETRY_AUTHORIZED", "REJECTED", "REPORTED", "CLEARED",
        )
    }
}
