/*
 * Builds invoice snapshots from stored fiscal documents, reports queue counts by status, and
 * drains pending documents through a simulation dispatcher. All state lives in the database. The
 * injected `online` check is consulted before every send, and `schedule` is only relayed. The
 * shared `chain` mutex is handed to each dispatcher and held for a whole seal-and-send run, so
 * that run proceeds one at a time with anything else that locks the same mutex.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.fiscal.FiscalDocumentEntity

enum class InvoicePurpose {
    SALE, CANCELLATION, REFUND_WITH_INVOICE, REFUND_WITHOUT_INVOICE
}

/**
 * When built by `reuseReadyReceipt`, `warning` is non-null only for a `CLEARED_WITH_WARNING`
 * document.
 */
data class IssuedReceipt(
    val kind: String,
    val canonicalXml: String?,
    val localSummary: String,
    val qrText: String?,
    val numbering: String?,
    val warning: String?,
    val documentId: String? = null
)

class FiscalIssuance(
    private val db: AppDatabase,
    private val online: () -> Boolean,
    private val schedule: () -> Unit,
    private val chain: Mutex
) {
    /**
     * A fresh dispatcher is built on every call, always sharing the same database and mutex.
     */
    private fun dispatcher() = SimulationFiscalDispatcher(db, chain)

    /**
     * The snapshot has no references, and the builder's inspection result is returned as is.
     */
    suspend fun inspect(entity: FiscalDocumentEntity): InvoiceXmlBuilder.BuildResult = withContext(Dispatchers.IO) {
        val snapshot = entity.buildSnapshot(db)
        InvoiceXmlBuilder.inspect(snapshot)
    }

    /**
     * `pending` covers four statuses and `automatic` only the first two of them. `SEND_FAILED`
     * documents are counted only in `failed`, never in `pending`.
     */
    suspend fun status(): FiscalQueueStatus = withContext(Dispatchers.IO) {
        val pending = db.fiscalDocuments().countByStatuses(listOf("EMPTY", "PAUSED", "SEALED", "SENT_UNKNOWN"))
        val automatic = db.fiscalDocuments().countByStatuses(listOf("EMPTY", "PAUSED"))
        val retrying = db.fiscalOutbox().countRetryAttempts()
        val failed = db.fiscalDocuments().countByStatuses(listOf("SEND_FAILED"))
        FiscalQueueStatus(pending, automatic, retrying, failed)
    }

    private fun FiscalDocumentEntity.buildSnapshot(
        db: AppDatabase,
        references: List<ReferenceIdentity> = emptyList()
    ): InvoiceSnapshot {
        val sp = db.fiscalProfileDao()
        // The CRN is looked up by the document's unit and is null when no profile row exists.
        val crn = sp.crn(unitId)?.crn
        // Simulated-compliance documents always carry the simulation UUID instead of their stored
        // one.
        val effectiveUuid = if (complianceSimulated) ZakatTlvTimestamp.UUID_SIMULATION else metadataUuid
        
        // An empty `metadataIssued` makes `issuedAt` the current time, so two builds of one
        // document can differ. The customer is dropped when its name is empty, even if a VAT
        // number is stored. An unrecognised `type` becomes a sale invoice.
        return InvoiceSnapshot(
            invoiceNo = number ?: metadataInvoiceNo,
            uuid = effectiveUuid,
            issuedAt = if (metadataIssued.isNotEmpty()) java.time.ZonedDateTime.parse(metadataIssued) else java.time.ZonedDateTime.now(),
            invoiceTypeCode = invoiceTypeCode,
            transactionFlags = transactionFlags,
            supplyDate = supplyDate,
            billingStartDate = billingStartDate,
            billingEndDate = billingEndDate,
            totalWithoutTax = totalWithoutTax,
            totalTax = totalTax,
            totalWithTax = totalWithTax,
            previousInvoiceHash = previousInvoiceHash,
            seller = Party(sellerName, vatNumber, CrnNumber = crn),
            customer = if (customerNameOnInvoice.isNotEmpty()) Party(customerNameOnInvoice, customerVatOnInvoice) else null,
            lines = lines.map { with(it) { InvoiceLine(lineId, lineNumber, quantity, unitCode, nameOnInvoice, vatCodeOnInvoice, unitPriceOnInvoice, netOnInvoice, vatAmountOnInvoice, totalOnInvoice, discountOnInvoice) } },
            deliveryAddress = if (listOf(deliveryStreet, deliveryBuildingNo, deliveryDistrict, deliveryCity, deliveryPostal).any { it.isNotEmpty() }) DeliveryAddress(deliveryStreet, deliveryBuildingNo, deliveryDistrict, deliveryCity, deliveryPostal) else null,
            instructionNote = instructionNote,
            references = references,
            documentType = when (type) {
                "INVOICE" -> InvoiceDocumentType.SALE_INVOICE
                "RETURN_INVOICE" -> InvoiceDocumentType.REFUND_INVOICE
                "CREDIT_NOTE" -> InvoiceDocumentType.CREDIT_NOTE
                "DEBIT_NOTE" -> InvoiceDocumentType.DEBIT_NOTE
                else -> InvoiceDocumentType.SALE_INVOICE
            }
        )
    }

    /**
     * Only non-`INVOICE` types reach the profile checks, and the simplified check runs first. For
     * example, a profile id of `0100` contains both digits and yields `SALES_SIMPLIFIED_INVOICE`.
     */
    private fun FiscalDocumentEntity.transactionKind(): String = when {
        type == "INVOICE" -> "SALES_INVOICE"
        isSimplifiedProfileId(declaredProfileId) -> "SALES_SIMPLIFIED_INVOICE"
        isStandardProfileId(declaredProfileId) -> "SALES_STANDARD_INVOICE"
        else -> "SALES_SIMPLIFIED_INVOICE"
    }

    /**
     * True when the text contains a `0` anywhere.
     */
    private fun isStandardProfileId(textId: String) = textId.any { it == '0' || it == '0' }

    /**
     * True when the text contains a `1` anywhere.
     */
    private fun isSimplifiedProfileId(textId: String) = textId.any { it == '1' || it == '1' }

    /**
     * `INVOICE` and any other unlisted type fall to the last branch.
     */
    private fun standardKind(type: String): String = when (type) {
        "RETURN_INVOICE" -> "RETURN_STANDARD_INVOICE"
        "CREDIT_NOTE" -> "CREDIT_NOTE"
        "DEBIT_NOTE" -> "DEBIT_NOTE"
        else -> "RETURN_SIMPLIFIED_INVOICE" // Default failback for unsupported types.
    }

    private suspend fun FiscalDocumentEntity.forceCountersign(
        issuerId: String,
        applyCountersign: suspend () -> ByteArray?
    ): Boolean {
        // Build current state to get the canonical bytes
        val snapshot = buildSnapshot(db)
        // The unsigned bytes are produced before the callback runs, so the countersigned XML and
        // the stored hash both come from the same bytes.
        val unsignedBytes = InvoiceXmlBuilder.generateUnsigned(snapshot).unsignedXml.toByteArray()

        // A null signature returns false before anything is written.
        val signatureBytes = applyCountersign() ?: return false
        
        val signedXml = InvoiceXmlBuilder.countersign(unsignedBytes, signatureBytes.encodeB64(), snapshot)
        
        // The hash is taken over the unsigned bytes, not the signed XML. The invoice number stored
        // is the document id as text, and the result is whatever the conditional update reports.
        return db.fiscalDocuments().markSignedIfCountersignable(
            id = id,
            signedXml = signedXml,
            hash = InvoiceXmlBuilder.hash(unsignedBytes),
            invoiceNumber = id.toString(),
            invoiceUuid = metadataUuid,
            markedAt = Instant.now(),
            issuerCertId = issuerId,
            reason = "S"
        )
    }

    // Follows the latest correction to its replacement document, which must exist.
    private suspend fun receiptFacts(entity: FiscalDocumentEntity): FiscalDocumentEntity {
        // With no correction, the original document is returned. A missing replacement makes
        // `requireNotNull` throw `IllegalArgumentException`.
        val correction = db.fiscalCorrections().latest(entity.id) ?: return entity
        return requireNotNull(db.fiscalDocuments().document(correction.replacementDocumentId))
    }

    private suspend fun reuseReadyReceipt(entity: FiscalDocumentEntity): IssuedReceipt? {
        // A document is reusable only when it is cleared, has a hash, and has some QR form (text
        // or image path). Any other case returns null so the caller issues anew.
        if (entity.status != "CLEARED" && entity.status != "CLEARED_WITH_WARNING") return null
        if (entity.invoiceHash.isEmpty()) return null
        if (entity.qrText.isEmpty() && entity.qrPngPath.isNullOrEmpty()) return null
        return IssuedReceipt(
            entity.transactionKind(), entity.numbering, "PREVIOUSLY VERIFIED",
            entity.localSummary, entity.numbering?.takeIf(String::isNotEmpty) ?: "STEP-013A-MOCK",
            if (entity.status == "CLEARED_WITH_WARNING") "CLEARED_WITH_WARNING" else null,
            entity.id
        )
    }

    /**
     * `NO_WRAP` keeps the Base64 signature on one line without line breaks.
     */
    private fun ByteArray.encodeB64() = android.util.Base64.encodeToString(this, android.util.Base64.NO_WRAP)

    suspend fun sendPending(limit: Int = 50): FiscalQueueStatus = withContext(Dispatchers.IO) {
        sendPendingNow(limit)
    }

    private suspend fun sendPendingNow(limit: Int): FiscalQueueStatus {
        // Without a configuration row or outside `PHASE_TWO`, nothing is sealed or sent and only
        // the counts are returned.
        val entity = db.fiscalDao().get()
        if (entity == null || entity.activeMode != "PHASE_TWO") {
            return status()
        }

        // The lock is held across sealing and every send, so other holders of `chain` wait for the
        // whole batch.
        chain.withLock {
            val dispatcher = dispatcher()
            // A sealing failure is swallowed so that documents already sealed can still be sent.
            runCatching { dispatcher.sealPending(entity.unitId) }
            var sent = 0
            // Stops on the first failure or when the dispatcher reports nothing more to send.
            while (sent < limit) {
                // Connectivity is rechecked before each send, so a lost network ends the batch
                // midway.
                if (!online()) break
                val result = runCatching {
                    dispatcher.sendNext(entity.unitId)
                }
                // Any result outside this set counts as sent. For example, with limit 50, if the
                // third call returns `EMPTY` the loop stops with `sent` at 2.
                if (result.isFailure || result.getOrNull() in setOf("EMPTY", "UNKNOWN", "DEFERRED", "PAUSED")) break
                sent++
            }
        }
        // Counts are recomputed after the lock is released.
        return status()
    }

    /**
     * Sends nothing itself and only invokes the injected callback.
     */
    fun scheduleDispatch() {
        schedule()
    }

    companion object {
        val REPLACEABLE = setOf(
            "PENDING", "BLOCKED", "VALID", "WARNING",
            "COMPLIANCE_CHECK_PENDING", "COMPLIANCE_CHECK_FAILED"
        )

        /**
         * With no active network, `getNetworkCapabilities` returns null and this gives false.
         * Requiring `VALIDATED` also rejects networks the system has not confirmed can reach the
         * internet.
         */
        fun isOnline(context: Context): Boolean {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }
}
