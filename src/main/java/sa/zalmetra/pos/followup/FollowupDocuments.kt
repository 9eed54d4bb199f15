/*
 * Reads one sales or purchase document from the local cashier database and returns it as JSON with
 * a header and its lines. read checks the caller and the document id, picks the tables by
 * documentKind, then fills the header through writeHeader and each line through writeLine.
 * findDocumentId turns the caller's dashless id into the stored id before the DAO lookup. All
 * amounts go through FollowupReports.money.
 */
package sa.zalmetra.pos.followup

import androidx.room.withTransaction
import java.math.BigDecimal
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase

/** يقرأ مستنداً من قاعدة الكاشير المحلية ويعيده بصيغة JSON مع بنوده. */
internal object FollowupDocuments {
    suspend fun read(db: AppDatabase, company: String, user: FollowupPrincipal, parameters: JSONObject): JSONObject =
        db.withTransaction {
            val fresh = FollowupAuthentication.principal(db.securityDao().findUserById(user.id))
            // Throws IllegalStateException when the stored user no longer yields a principal whose
            // stamp equals the caller's.
            check(fresh?.stamp == user.stamp)
            val kind = parameters.getString("documentKind")
            val id = parameters.getString("documentId")
            // The id must be exactly 32 lowercase hex characters. findDocumentId compares it
            // against stored ids with their dashes removed.
            require(id.matches(Regex("[a-f0-9]{32}")))
            // Purchase and PurchaseReturn need purchases.view. Every other kind, even an
            // unsupported one, needs sales.history.view, and this check runs before the else
            // branch raises its error.
            require(user.has(if (kind.startsWith("Purchase")) "purchases.view" else "sales.history.view"))
            val result = JSONObject().put("schemaVersion", 1).put("companyId", company).put("kind", kind)
            val lines = JSONArray()
            when (kind) {
                "Purchase" -> {
                    val dao = db.purchaseDao()
                    val invoice = requireNotNull(dao.findInvoice(requireNotNull(findDocumentId(db, id, "purchase_invoices"))))
                    writeHeader(
                        result, invoice.invoiceNumber, invoice.invoiceDateUtc, invoice.grandTotalMinor,
                        invoice.paidTotalMinor, invoice.dueTotalMinor, invoice.supplierName, invoice.notes
                    )
                    dao.lines(invoice.id).forEach { line ->
                        writeLine(
                            lines, line.productName, line.quantityMilli, line.unitPriceMinor,
                            line.discountMinor, line.taxMinor, line.lineTotalMinor
                        )
                    }
                }
                "PurchaseReturn" -> {
                    val dao = db.purchaseReturns()
                    val document = requireNotNull(dao.find(requireNotNull(findDocumentId(db, id, "purchase_returns"))))
                    val invoice = requireNotNull(db.purchaseDao().findInvoice(document.invoiceId))
                    writeHeader(
                        result, document.number, document.returnedAtUtc, document.totalMinor,
                        document.refundedMinor, document.supplierReductionMinor, invoice.supplierName,
                        document.reason
                    )
                    // Purchase return lines carry no unit price or discount, so each line is
                    // written with a null price and a zero discount.
                    db.query(
                        "SELECT productName,quantityMilli,taxMinor,totalMinor FROM purchase_return_lines WHERE returnId=?",
                        arrayOf(document.id)
                    ).use { cursor ->
                        while (cursor.moveToNext()) writeLine(
                            lines, cursor.getString(0), cursor.getLong(1), null, 0L, cursor.getLong(2),
                            cursor.getLong(3)
                        )
                    }
                }
                "Invoice" -> {
                    val dao = db.salesDao()
                    val invoice = requireNotNull(dao.findInvoice(requireNotNull(findDocumentId(db, id, "sales_invoices"))))
                    writeHeader(
                        result, invoice.invoiceNumber, invoice.invoiceDateUtc, invoice.grandTotalMinor,
                        invoice.paidTotalMinor, invoice.dueTotalMinor, invoice.customerName, invoice.notes
                    )
                    dao.findLines(invoice.id).forEach { line ->
                        writeLine(
                            lines, line.productName, line.quantityMilli, line.unitPriceMinor,
                            line.discountMinor, line.taxMinor, line.lineTotalMinor
                        )
                    }
                }
                "CreditNote" -> {
                    // A CreditNote id is looked up among sales returns first. If no return
                    // matches, the id is read as a whole sales invoice, which must have status
                    // REFUNDED.
                    val debtReturn = findDocumentId(db, id, "sales_returns")
                    if (debtReturn != null) {
                        val dao = db.salesReturns()
                        val document = requireNotNull(dao.find(debtReturn))
                        val invoice = requireNotNull(db.salesDao().findInvoice(document.invoiceId))
                        // Paid is derived as the gross amount minus the debt reduction. For
                        // example, gross 10000 with a debt reduction of 2500 gives paid 7500 and
                        // due 2500.
                        val total = document.grossMinor
                        writeHeader(
                            result, document.number, document.returnedAtUtc, total,
                            total - document.debtReductionMinor, document.debtReductionMinor,
                            invoice.customerName, document.reason
                        )
                        dao.lines(debtReturn).forEach { line ->
                            writeLine(
                                lines, line.nameAr, line.quantityMilli, null, line.discountMinor,
                                line.taxMinor, line.grossMinor
                            )
                        }
                    } else {
                        val dao = db.salesDao()
                        val invoice = requireNotNull(dao.findInvoice(requireNotNull(findDocumentId(db, id, "sales_invoices"))))
                        require(invoice.status == "REFUNDED")
                        // The invoice number gets a return suffix, and the date is the refund
                        // time. A refunded invoice without refundedAtUtc throws instead of falling
                        // back to the invoice date.
                        writeHeader(
                            result, "${invoice.invoiceNumber} / مرتجع", requireNotNull(invoice.refundedAtUtc),
                            invoice.grandTotalMinor, invoice.paidTotalMinor, invoice.dueTotalMinor,
                            invoice.customerName, invoice.notes
                        )
                        dao.findLines(invoice.id).forEach { line ->
                            writeLine(
                                lines, line.productName, line.quantityMilli, line.unitPriceMinor,
                                line.discountMinor, line.taxMinor, line.lineTotalMinor
                            )
                        }
                    }
                }
                else -> error("نوع المستند غير مدعوم في هذا الكاشير")
            }
            // The line limit is checked after all lines are built. More than 10,000 lines throws
            // IllegalArgumentException, and nothing is returned.
            require(lines.length() <= 10_000)
            result.put("lines", lines)
        }

    /**
     * Dashes are stripped from the stored id in SQL, so a stored id and its dashless form match
     * the same row. Returns null when no row matches, and the callers turn that into an exception.
     */
    private fun findDocumentId(db: AppDatabase, id: String, table: String): String? =
        db.query("SELECT id FROM $table WHERE REPLACE(id,'-','')=?", arrayOf(id))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    private fun writeHeader(
        json: JSONObject,
        number: String,
        date: Long,
        total: Long,
        paid: Long,
        due: Long,
        party: String?,
        notes: String?
    ) {
        // The epoch milliseconds become an ISO-8601 UTC string, so 0 becomes 1970-01-01T00:00:00Z.
        // A null party or null notes becomes an empty string.
        json.put("number", number).put("date", Instant.ofEpochMilli(date).toString())
            .put("total", FollowupReports.money(total)).put("paid", FollowupReports.money(paid))
            .put("due", FollowupReports.money(due)).put("party", party.orEmpty())
            .put("notes", notes.orEmpty())
    }

    private fun writeLine(
        lines: JSONArray,
        name: String,
        quantity: Long,
        price: Long?,
        discount: Long,
        tax: Long,
        total: Long
    ) {
        // The quantity is stored in thousandths and written with scale 3, so 1500 becomes 1.500. A
        // missing price is written as JSON null rather than left out.
        lines.put(
            JSONObject().put("name", name)
                .put("quantity", BigDecimal.valueOf(quantity, 3))
                .put("price", price?.let(FollowupReports::money) ?: JSONObject.NULL)
                .put("discount", FollowupReports.money(discount)).put("tax", FollowupReports.money(tax))
                .put("total", FollowupReports.money(total))
        )
    }
}
