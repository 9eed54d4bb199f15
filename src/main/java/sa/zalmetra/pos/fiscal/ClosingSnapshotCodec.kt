/*
 * Turns a shift-closing preview into one JSON text and hashes that text, so the snapshot and its
 * fingerprint come from the same bytes. encode builds the snapshot through obj and array. It
 * writes the shift header, sales totals, receivable allocations, per-method amounts, adjustments,
 * and expected and counted amounts, then events, settlements, vouchers and purchases. fingerprint
 * calls encode again and returns the SHA-256 of its UTF-8 bytes as lower-case hex, two digits per
 * byte. Any change in the encoded text, including row order, gives a different hash.
 */
package sa.zalmetra.pos.fiscal

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONObject

object ClosingSnapshotCodec {
    /**
     * Null values become JSONObject.NULL because org.json's put with a null value removes the key,
     * so every field stays present, e.g. a voucher with no counter account is written with counter
     * as null.
     */
    private fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply {
        fields.forEach { (name, value) -> put(name, value ?: JSONObject.NULL) }
    }

    /**
     * Rows are written in the list's own order, so output that feeds the fingerprint depends on
     * callers passing a stable order.
     */
    private fun <T> array(rows: List<T>, map: (T) -> JSONObject) = JSONArray().apply {
        rows.forEach { put(map(it)) }
    }

    /**
     * Vouchers and purchases are sorted by id before writing. Allocations, events and settlements
     * keep the preview's order. Event kind is stored by enum name, and receivableBalanceKnown is
     * always false.
     */
    fun encode(p: ShiftClosingPreview): String = obj(
        "version" to 1,
        "shiftId" to p.shift.id,
        "number" to p.shift.number,
        "operator" to p.shift.userId,
        "openedAt" to p.shift.openedAtUtc,
        "openingCash" to p.shift.openingCashMinor,
        "net" to p.activity.sales.netMinor,
        "vat" to p.activity.sales.vatMinor,
        "gross" to p.activity.sales.grossMinor,
        "rounding" to p.activity.sales.roundingMinor,
        "profit" to p.activity.sales.profitMinor,
        "creditAtSale" to p.activity.creditMinor,
        "receivableBalanceKnown" to false,
        "receivableAllocations" to array(p.receivableAllocations) { obj(
            "request" to it.requestKey,"invoice" to it.invoiceId,"voucher" to it.voucherId,
            "customer" to it.customerId,"amount" to it.amountMinor,"reverses" to it.reversesKey,
            "at" to it.createdAtUtc,"actor" to it.createdBy
        ) },
        "cash" to p.activity.cashMinor,
        "card" to p.activity.cardMinor,
        "bank" to p.activity.bankMinor,
        "receipts" to p.shift.receiptsMinor,
        "payments" to p.shift.paymentsMinor,
        "expenses" to p.shift.expensesMinor,
        "cashPurchases" to p.shift.cashPurchasesMinor,
        "cashAdjustment" to p.shift.cashAdjustmentMinor,
        "cardAdjustment" to p.shift.cardAdjustmentMinor,
        "bankAdjustment" to p.shift.transferAdjustmentMinor,
        "expectedCash" to p.expectedCashMinor,
        "expectedCard" to p.expectedCardMinor,
        "expectedBank" to p.expectedBankMinor,
        "countedCash" to p.countedCashMinor,
        "countedCard" to p.countedCardMinor,
        "countedBank" to p.countedBankMinor,
        "events" to array(p.activity.events) { obj(
            "id" to it.eventId,"document" to it.documentId,"original" to it.originalDocumentId,
            "number" to it.number,"kind" to it.kind.name,"at" to it.occurredAtUtc,
            "shift" to it.shiftId,"net" to it.netMinor,"vat" to it.vatMinor,
            "gross" to it.grossMinor,"rounding" to it.roundingMinor,"cost" to it.costMinor
        ) },
        "settlements" to array(p.activity.settlements) { obj(
            "event" to it.eventId,"cash" to it.cashMinor,"card" to it.cardMinor,
            "bank" to it.bankMinor,"credit" to it.creditMinor
        ) },
        "vouchers" to array(p.movements.vouchers.sortedBy { it.id }) { obj(
            "id" to it.id,"number" to it.number,"type" to it.type,
            "account" to it.accountId,"counter" to it.counterAccountId,
            "amount" to it.amountMinor,"description" to it.description,"at" to it.voucherDateUtc
        ) },
        "purchases" to array(p.movements.purchases.sortedBy { it.id }) { obj(
            "id" to it.id,"number" to it.invoiceNumber,"supplier" to it.supplierId,
            "account" to it.paymentAccountId,"paid" to it.paidTotalMinor,
            "due" to it.dueTotalMinor,"total" to it.grandTotalMinor,"at" to it.invoiceDateUtc
        ) }
    ).toString()

    /** Lower-case hex SHA-256 of the encoded snapshot. */
    @Throws(NoSuchAlgorithmException::class)
    fun fingerprint(p: ShiftClosingPreview): String =
        MessageDigest.getInstance("SHA-256").digest(encode(p).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
