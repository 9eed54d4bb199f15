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
internal suspend fun FiscalIssuance.replacement(
    config: FiscalConfigEntity,
    rejected: FiscalDocumentEntity,
    nested: FiscalCorrectionEntity?,
    sellerJson: String,
    userId: String,
    now: Long,
    root: FiscalDocumentEntity,
    rootId: String,
    documentId: String,
    category: String,
    reason: String,
    issuesJson: String,
    change: JSONObject
): FiscalDocumentEntity {
    // The attempt number is one more than the previous correction's attempt, or 1 when there is
    // none. The replacement keeps the root document's issue time.
    val intent = FiscalSaleWriter(db).replacement(
        config,
        rejected,
        (nested?.attempt ?: 0) + 1,
        sellerJson,
        userId,
        now,
        root.issuedAtUtc
    )
    // requireNotNull throws IllegalArgumentException when a root that is not an invoice has no
    // originalId, so then no correction or audit row is written.
    db.fiscalCorrections().insert(FiscalCorrectionEntity(
        id = UUID.randomUUID().toString(),
        // An invoice is its own original; any other document points back to its original invoice.
        saleId = if (root.kind == "INVOICE") rootId else requireNotNull(root.originalId),
        rootDocumentId = rootId,
        rejectedDocumentId = documentId,
        replacementDocumentId = intent.id,
        attempt = (nested?.attempt ?: 0) + 1,
        category = category,
        reason = reason,
        authorityIssuesJson = issuesJson,
        changedFieldsJson = change.toString(),
        userId = userId,
        createdAtUtc = now
    ))
    // The detail text names the replacement and the rejected document through number(), inside a
    // message passed through tr.
    db.securityDao().insertAudit(AuditLogEntity(
        id = UUID.randomUUID().toString(),
        action = "CORRECT",
        entityType = "FISCAL_DOCUMENT",
        entityId = documentId,
        userId = userId,
        summary = tr("مستند بديل {0} عن المستند المرفوض {1}", number(intent), number(rejected))
    ))
    return intent
}
