/*
 * Builds a VAT summary from fiscal document rows. It splits rows by kind and totals their amounts
 * in minor units. It counts payment-means codes parsed from each row's JSON text and counts rows
 * per transmission state. The label functions turn state keys and means codes into display text.
 */
package sa.zalmetra.pos.fiscal

import sa.zalmetra.shared.tr

object FiscalVatReport {
    /**
     * Throws IllegalArgumentException once the size passes 100000, so build produces no partial
     * total.
     */
    fun requireCompleteSize(size: Int) { require(size <= 100_000) { "الفترة تتجاوز 100000 مستند؛ اختر فترة أقصر للحصول على تقرير كامل ودقيق" } }
    fun build(rows: List<FiscalDocumentState>): FiscalVatSummary {
        requireCompleteSize(rows.size)
        val invoices = rows.filter { it.kind == "INVOICE" }
        val credits = rows.filter { it.kind == "CREDIT" }
        val debits = rows.filter { it.kind == "DEBIT" }
        val counts = mutableMapOf<String, Int>()
        // A code that appears twice in one document counts twice, and a row with no paymentMeans
        // array adds nothing.
        rows.forEach { row -> paymentMeans(row.phaseTwoJson).forEach { counts.merge(it, 1, Int::plus) } }
        // Debit notes count as invoices. Rounding and payable are invoices plus debits minus
        // credits, and an overflow throws ArithmeticException. Rows of any other kind appear only
        // in the transmission map.
        return FiscalVatSummary(
            invoices = debits.size + invoices.size,
            credits = credits.size,
            invoiceNetMinor = Math.addExact(invoices.sum { it.netMinor }, debits.sum { it.netMinor }),
            invoiceVatMinor = Math.addExact(invoices.sum { it.taxMinor }, debits.sum { it.taxMinor }),
            creditNetMinor = credits.sum { it.netMinor },
            creditVatMinor = credits.sum { it.taxMinor },
            roundingMinor = Math.subtractExact(Math.addExact(invoices.sum { it.roundingMinor }, debits.sum { it.roundingMinor }), credits.sum { it.roundingMinor }),
            payableMinor = Math.subtractExact(Math.addExact(invoices.sum { it.payableMinor }, debits.sum { it.payableMinor }), credits.sum { it.payableMinor }),
            byPaymentMeans = counts,
            transmission = rows.groupingBy { stateKey(it) }.eachCount()
        )
    }
    private fun List<FiscalDocumentState>.sum(selector: (FiscalDocumentState) -> Long): Long = FiscalMath.sum(map(selector))
    // Pulls the quoted one-to-three digit codes out of the "paymentMeans" array in the JSON text.
    fun paymentMeans(phaseTwoJson: String): List<String> {
        // The block stops at the first ']', so "paymentMeans": ["10","48"] yields the codes 10 and
        // 48.
        val block = Regex("\"paymentMeans\"\\s*:\\s*\\[([^\\]]*)]").find(phaseTwoJson)?.groupValues?.get(1) ?: return emptyList()
        return Regex("\"([0-9]{1,3})\"").findAll(block).map { it.groupValues[1] }.toList()
    }
    fun stateKey(row: FiscalDocumentState): String = when {
        // The mode test runs first, so a row that is not phase two is PHASE_ONE whatever its
        // state. PACKAGED and RETRY_AUTHORIZED both map to WAITING.
        row.mode != "PHASE_TWO" -> "PHASE_ONE"; row.state == null -> "UNSIGNED"
        row.state in setOf("PACKAGED", "RETRY_AUTHORIZED") -> "WAITING"; else -> row.state
    }
    /**
     * A key with no label here is shown as it stands.
     */
    fun label(key: String): String = when (key) {
        "PHASE_ONE" -> tr("ضريبية • مرحلة أولى"); "UNSIGNED" -> tr("بانتظار التوقيع")
        "WAITING" -> tr("بانتظار الإرسال"); "SENDING" -> tr("قيد الإرسال")
        "REPORTED" -> tr("\u0645\u064f\u0628\u0644\u064e\u0651\u063a\u0629"); "CLEARED" -> tr("معتمدة"); "REJECTED" -> tr("مرفوضة")
        "UNKNOWN" -> tr("نتيجة مجهولة • تحتاج مراجعة"); else -> key
    }
    fun meansLabel(code: String): String = when (code) { "10" -> tr("نقدي"); "30" -> tr("آجل"); "42" -> tr("تحويل"); "48" -> tr("شبكة"); else -> tr("غير محدد") }
}
