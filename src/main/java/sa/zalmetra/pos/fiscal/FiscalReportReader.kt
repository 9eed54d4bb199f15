/*
 * Builds a signed period report over fiscal documents and checks each one against its lines,
 * ledger effects and stored tax breakdown, all inside one Room transaction. The caller must be an
 * active user holding the reports permission. Documents, lines and effects for the period are
 * fetched once, and lines and effects are grouped by document id. Each document yields a row
 * carrying its sign and line cost. Any reconciliation mismatch is added to a shared issues list
 * rather than aborting, and the row signs are then used to compute the period totals.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.withTransaction
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

class FiscalReportReader(private val db: AppDatabase) {
    init {
        // Construction is always rejected.
        check(false)
    }
    /**
     * The window runs from from to until, and validation failures surface as
     * IllegalArgumentException from require.
     */
    suspend fun period(from: Long, until: Long, userId: String): FiscalPeriodReport = db.withTransaction {
        val user = db.securityDao().findUserById(userId)
        require(user != null && user.isActive && AccessControl.has(user, AppPermission.REPORTS)) { "Reports permission required" }
        // The upper bound is 366 × 86,400,000 = 31,622,400,000 ms, so a leap year fits exactly.
        require(from >= 0 && until > from && until - from <= 366L * 24 * 60 * 60 * 1_000) { "Select a period of at most 366 days" }
        val dao = db.fiscalDocuments()
        val documents = dao.periodDocuments(from, until)
        require(documents.size <= 10_000) { "Select a smaller report period" }
        val lines = dao.periodLines(from, until)
        val effects = dao.periodEffects(from, until)
        // Lines and effects are capped separately from documents, so one oversized table is enough
        // to reject the period.
        require(lines.size <= 100_000 && effects.size <= 100_000) { "Select a smaller report period" }
        val linesByDocument = lines.groupBy { it.documentId }
        val effectsByDocument = effects.groupBy { it.documentId }
        val issues = mutableListOf<FiscalReconciliationIssue>()
        // Credits count negatively, so every comparison and total below uses signed values; an
        // unknown kind throws and aborts the whole report.
        val rows = documents.map { document ->
            val sign = when (document.kind) {
                "INVOICE", "DEBIT" -> 1L
                "CREDIT" -> -1L
                else -> error("Unknown fiscal document kind")
            }
            val documentLines = linesByDocument[document.id].orEmpty()
            val documentEffects = effectsByDocument[document.id].orEmpty()
            val cost = FiscalMath.sum(documentLines.map { it.costMinor })
            // This local check records an issue and never throws, and it shadows Kotlin's check
            // for the rest of the lambda, including inside the runCatching block.
            fun check(ok: Boolean, code: String) { if (!ok) issues += FiscalReconciliationIssue(document.id, code) }
            fun effect(kind: String) = FiscalMath.sum(documentEffects.filter { it.kind == kind }.map { it.amount })
            fun signed(value: Long) = Math.multiplyExact(sign, value)
            check(documentLines.isNotEmpty(), "MISSING_LINES")
            // Ordinals must be exactly 0..n-1 in some order, so a gap or a repeat is flagged.
            check(documentLines.map { it.ordinal }.sorted() == documentLines.indices.toList(), "LINE_ORDER")
            check(FiscalMath.sum(documentLines.map { it.taxableMinor }) == document.netMinor, "LINE_NET")
            check(Math.addExact(document.netMinor, document.taxMinor) == document.totalMinor, "DOCUMENT_TOTAL")
            check(Math.addExact(document.totalMinor, document.roundingMinor) == document.payableMinor, "PAYABLE")
            check(documentEffects.count { it.kind == "REVENUE" } == 1 && effect("REVENUE") == signed(document.netMinor), "REVENUE_EFFECT")
            check(documentEffects.count { it.kind == "COST" } == 1 && effect("COST") == signed(cost), "COST_EFFECT")
            check(effect("VAT") == signed(document.taxMinor), "VAT_EFFECT")
            check(effect("ROUNDING") == signed(document.roundingMinor), "ROUNDING_EFFECT")
            // Settlement may be split across ACCOUNT and RECEIVABLE effects, and only their sum
            // has to match the signed payable.
            check(Math.addExact(effect("ACCOUNT"), effect("RECEIVABLE")) == signed(document.payableMinor), "SETTLEMENT_EFFECT")
            val stockByProduct = documentLines.filter { it.stockQuantityMilli != 0L }
                .groupBy { it.productId }
                .mapValues { (_, group) -> -signed(FiscalMath.sum(group.map { it.stockQuantityMilli })) }
            val stockByEffect = documentEffects.filter { it.kind == "STOCK" }
                .groupBy { it.targetId }
                .mapValues { (_, group) -> FiscalMath.sum(group.map { it.amount }) }
            check(stockByProduct == stockByEffect, "STOCK_EFFECT")
            // Any failure while reading or reconciling the tax snapshot marks it invalid.
            val taxSnapshot = runCatching {
                val array = JSONArray(document.taxBreakdownJson)
                val taxBreakdown = (0 until array.length()).map { array.getJSONObject(it) }
                fun key(item: JSONObject) = buildString {
                    append(item.getString("category")); append(':')
                    append(if (item.isNull("rateBasisPoints")) "NA" else item.getInt("rateBasisPoints").toString())
                }
                val taxKeys = taxBreakdown.map(::key)
                check(taxKeys.distinct().size == taxKeys.size, "DUPLICATE_TAX_GROUP")
                check(FiscalMath.sum(taxBreakdown.map { it.getLong("taxableMinor") }) == document.netMinor, "TAX_BASE_SNAPSHOT")
                check(FiscalMath.sum(taxBreakdown.map { it.getLong("taxMinor") }) == document.taxMinor, "VAT_SNAPSHOT")
                // Tax groups are keyed as category:rate, with NA for a null rate, and this key is
                // matched against each VAT effect's targetId.
                val vatExpected = taxBreakdown.mapIndexed { index, item -> taxKeys[index] to signed(item.getLong("taxMinor")) }.toMap()
                val vatByEffect = documentEffects.filter { it.kind == "VAT" }
                    .groupBy { it.targetId }
                    .mapValues { (_, group) -> FiscalMath.sum(group.map { it.amount }) }
                check(vatExpected == vatByEffect, "VAT_GROUP_EFFECT")
            }
            // Only thrown exceptions such as malformed JSON, missing fields or arithmetic overflow
            // reach here, because mismatches inside the block were already recorded as their own
            // issues.
            check(taxSnapshot.isSuccess, "INVALID_TAX_SNAPSHOT")
            FiscalReportRow(document, sign, cost)
        }
        // Totals apply each row's sign again, so credits reduce every period total, including
        // cost.
        fun total(selector: (FiscalReportRow) -> Long) = FiscalMath.sum(rows.map { Math.multiplyExact(it.sign, selector(it)) })
        FiscalPeriodReport(
            from, until, rows, issues,
            total { it.document.netMinor }, total { it.document.taxMinor }, total { it.document.totalMinor },
            total { it.document.roundingMinor }, total { it.document.payableMinor }, total { it.costMinor }
        )
    }
}
