/*
 * Builds a replacement for a rejected fiscal document through FiscalSaleWriter. It then stores a
 * correction row that links the rejected document, its replacement and the chain's root, adds an
 * audit entry, and returns the replacement.
 */
package sa.zalmetra.pos.zatca

import java.util.UUID
import org.json.JSONObject
import sa.zalmetra.pos.data.AuditLogEntity
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.fiscal.FiscalCorrectionEntity
import sa.zalmetra.pos.fiscal.FiscalDocumentEntity
import sa.zalmetra.pos.fiscal.FiscalSaleWriter
import sa.zalmetra.shared.tr

/**
 * Writes the replacement for a rejected fiscal document, records the correction and adds an
 * audit entry for it.
 */
private suspend fun FiscalIssuance.correctRejectedReplacement(
    config: FiscalConfigEntity,
    rejected: FiscalDocumentEntity,
    previous: FiscalCorrectionEntity?,
    seller: String,
    userId: String,
    now: Long,
    rootDocument: FiscalDocumentEntity,
    root: String,
    documentId: String,
    category: String,
    note: String,
    issues: String,
    changed: JSONObject
): FiscalDocumentEntity {
    // The attempt number is one more than the previous correction's attempt, or 1 when there is
    // none. The replacement keeps the root document's issue time.
    val intent = FiscalSaleWriter(db).replacement(
        config,
        rejected,
        (previous?.attempt ?: 0) + 1,
        seller,
        userId,
        now,
        rootDocument.issuedAtUtc
    )
    // requireNotNull throws IllegalArgumentException when a root that is not an invoice has no
    // originalId, so then no correction or audit row is written.
    db.fiscalCorrections().insert(FiscalCorrectionEntity(
        correctionId = UUID.randomUUID().toString(),
        // An invoice is its own original; any other document points back to its original invoice.
        supersededId = if (rootDocument.kind == "INVOICE") root else requireNotNull(rootDocument.originalId),
        originalId = root,
        rejectedDocumentId = documentId,
        replacementId = intent.id,
        attempt = (previous?.attempt ?: 0) + 1,
        category = category,
        reason = note,
        reasonText = issues,
        changesJson = changed.toString(),
        actorId = userId,
        createdAtUtc = now
    ))
    // The detail text names the replacement and the rejected document through number(), inside a
    // message passed through tr.
    db.securityDao().insertAudit(AuditLogEntity(
        logId = UUID.randomUUID().toString(),
        action = "CORRECT",
        entity = "FISCAL_DOCUMENT",
        entityId = documentId,
        actorId = userId,
        detail = tr("مستند بديل {0} عن المستند المرفوض {1}", number(intent), number(rejected))
    ))
    return intent
}
