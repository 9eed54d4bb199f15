/*
 * Serves a follow-up workspace: directory builds JSON lists of the accounts and suppliers the
 * actor may pick from, and apply runs one command (voucher, stock adjustment or purchase) inside a
 * single Room transaction. apply first looks up a receipt by command id and returns the stored
 * result on a replay. Otherwise it checks the actor, dispatches on kind, and records a receipt of
 * id, fingerprint and result. Product ids in the payload are turned into local ids through
 * workspace_map. Any thrown error rolls back the whole command, receipt included, so the same id
 * can be sent again.
 */
package sa.zalmetra.pos.followup

import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.PurchaseDraftLine
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import java.util.UUID

object WorkspaceCommands {
    /**
     * The VOUCHER branch of apply repeats this condition inline, so an account listed by directory
     * is one that apply accepts; change both together.
     */
    private const val treasury =
        "isActive=1 AND isSystem=0 AND type IN ('CASH','BANK','CARD') AND NOT EXISTS(" +
            "SELECT 1 FROM cash_shifts s WHERE s.accountId=financial_accounts.id AND s.status='OPEN')"

    /**
     * A missing user or a missing permission yields an empty array for that list rather than an
     * error.
     */
    suspend fun directory(db: AppDatabase, actor: String): JSONObject {
        val user = db.securityDao().findUserById(actor)
        return JSONObject().put("action", "commands").put("purchaseLines", true)
            // Only active cash/bank/card accounts that have no open cash shift.
            .put(
                "accounts",
                if (user != null && AccessControl.has(user, AppPermission.FINANCE))
                    db.names(
                        "SELECT id,name FROM financial_accounts WHERE $treasury " +
                            "ORDER BY name LIMIT 150"
                    )
                else JSONArray(),
            )
            // The third column (taxNumber) decides the "registered" flag of each supplier.
            .put(
                "suppliers",
                if (user != null && AccessControl.has(user, AppPermission.PURCHASES))
                    db.names(
                        "SELECT id,name,taxNumber FROM suppliers WHERE isActive=1 AND " +
                            "id<>'cash-supplier' ORDER BY name LIMIT 150",
                    )
                else JSONArray(),
            )
    }

    /**
     * Reads column 0 as id and column 1 as name; the registered flag is added only when the query
     * selects a third column, so account rows never carry it. A tax number with spaces around a
     * matching value is trimmed and counts, and a null tax number gives false through the == true.
     */
    private fun AppDatabase.names(sql: String): JSONArray {
        val out = JSONArray()
        openHelper.readableDatabase.query(sql).use { cursor ->
            while (cursor.moveToNext()) {
                val row = JSONObject().put("id", cursor.getString(0)).put("name", cursor.getString(1))
                if (cursor.columnCount > 2) {
                    // A tax number counts as registered when it is 15 digits starting and ending with 3.
                    val registered = cursor.getString(2)?.trim()?.toString()
                        ?.let { Regex("3[0-9]{13}3").matches(it) } == true
                    row.put("registered", registered)
                }
                out.put(row)
            }
        }
        return out
    }

    suspend fun apply(
        db: AppDatabase,
        repo: PosRepository,
        ops: OperationsRepository,
        actor: String,
        cmd: JSONObject,
    ): String = db.withTransaction {
        val rawwriter = db.openHelper.writableDatabase
        // Parsing and re-printing normalizes the id, so the same UUID written in upper case hits
        // the same receipt; a malformed id throws before any lookup.
        val id = UUID.fromString(cmd.getString("id")).toString()
        val kind = cmd.getString("kind")
        val payload = cmd.getJSONObject("payload")
        val fingerprint = sha256(kind + "\n" + payload)
        // A replayed command returns its stored result; the same id with other data is rejected.
        val previous = rawwriter.query(
            "SELECT fingerprint,result FROM workspace_command_receipts WHERE id=?",
            arrayOf(id),
        ).use {
            if (it.moveToFirst()) {
                // The same id sent with a different kind or payload throws here, which rolls back
                // the transaction.
                check(it.getString(0) == fingerprint) { "بيانات طلب محفوظ تغيّرت" }
                it.getString(1)
            } else {
                null
            }
        }
        // The receipt check runs before the permission check, so a replay returns its stored
        // result even if the actor has since lost access.
        if (previous != null) return@withTransaction previous
        // An unknown actor throws; only an active ADMIN holding FOLLOWUP_ACCESS may run any kind.
        val actorRole =
            requireNotNull(db.securityDao().findUserById(actor))
        require(
            actorRole.isActive && actorRole.role == "ADMIN" &&
                AccessControl.has(actorRole, AppPermission.FOLLOWUP_ACCESS),
        ) { "صلاحية الإدارة غير متاحة" }
        val result: String? = when (kind) {
            "VOUCHER" -> {
                val account = payload.getString("account")
                // Rejects an account that is inactive, is a system account, has another type, or
                // has an open cash shift.
                rawwriter.query("SELECT 1 FROM financial_accounts WHERE id=? AND isActive=1 AND isSystem=0 AND type IN ('CASH','BANK','CARD') AND NOT EXISTS(SELECT 1 FROM cash_shifts s WHERE s.accountId=financial_accounts.id AND s.status='OPEN')", arrayOf(account)).use { require(it.moveToFirst()) { "اختر خزنة فرع مستقلة عن صناديق الواردات" } }
                ops.createBranchVoucher(
                    payload.getString("type"), account, payload.getLong("amount"),
                    payload.getString("reason"), actor,
                ).number
            }
            "STOCK" -> {
                // STOCK also needs PRODUCTS on top of the admin checks above.
                require(AccessControl.has(actorRole, AppPermission.PRODUCTS)) { "تحتاج صلاحية الأصناف" }
                repo.adjustStock(
                    localProduct(payload, rawwriter), payload.getLong("delta"),
                    payload.getString("reason"), actor,
                )
                "حُفظت حركة المخزون"
            }
            "PURCHASE" -> {
                val sup = payload.getString("supplier")
                val supplier = db.partnerDao().findSupplier(sup)
                require(supplier != null && supplier.isActive) { "اختر موردًا نشطًا" }
                val ref = payload.getString("reference")
                // The supplier reference must be new for this supplier, which also makes the
                // re-read after createPurchase match only the invoice just created.
                rawwriter.query(
                    "SELECT 1 FROM purchase_invoices WHERE supplierId=? AND supplierInvoiceNumber=?",
                    arrayOf(sup, ref),
                ).use { require(!it.moveToFirst()) { "رقم فاتورة المورد مسجل مسبقًا" } }
                val lines = payload.optJSONArray("lines")
                // Without a lines array the payload itself is the single line, with product,
                // quantity and unitCost, and the expected-total check below is skipped.
                val items = if (lines == null) {
                    listOf(
                        PurchaseDraftLine(
                            localProduct(payload, rawwriter),
                            payload.getLong("quantity"),
                            payload.getLong("unitCost"),
                        ),
                    )
                } else {
                    // An empty array or one with more than 20 lines is rejected before any product
                    // lookup.
                    require(lines.length() in 1..20) { "عدد البنود غير صحيح" }
                    (0 until lines.length()).map {
                        val line = lines.getJSONObject(it)
                        PurchaseDraftLine(
                            localProduct(payload, rawwriter, line),
                            line.getLong("quantity"), line.getLong("unitCost"),
                        )
                    }
                }
                ops.createPurchase(
                    sup, items, 0, actor, null,
                    pricesIncludeTax = payload.getBoolean("includesTax"),
                    supplierInvoiceNumber = ref,
                    forBranchOffice = true,
                )
                rawwriter.query(
                    "SELECT invoiceNumber,grandTotalMinor,taxTotalMinor FROM purchase_invoices " +
                        "WHERE supplierId=? AND supplierInvoiceNumber=?",
                    arrayOf(sup, ref),
                ).use {
                    check(it.moveToFirst())
                    // If the stored totals differ from expectedTotal or expectedTax, this throw
                    // rolls back the purchase just created.
                    require(
                        lines == null || (
                            it.getLong(1) == payload.getLong("expectedTotal") &&
                                it.getLong(2) == payload.getLong("expectedTax")
                            ),
                    ) { "تغيّرت بيانات الضريبة أو المورد؛ زامن الفرع وراجع إجمالي الفاتورة" }
                    it.getString(0)
                }
            }
            else -> error("نوع طلب غير معروف")
        }
        // This is a positional insert, so the table's columns must be in the order id,
        // fingerprint, result. It runs only after the command succeeds, so a failed command leaves
        // no receipt.
        rawwriter.execSQL(
            "INSERT INTO workspace_command_receipts VALUES(?,?,?)",
            arrayOf(id, fingerprint, result),
        )
        result!!
    }

    /**
     * Looks up the product field of line, which defaults to the payload for single-line commands;
     * an unmapped product throws and aborts the command.
     */
    private fun localProduct(
        payload: JSONObject, rawwriter: SupportSQLiteDatabase, line: JSONObject = payload,
    ): String = rawwriter.query(
        "SELECT local FROM workspace_map WHERE product=?",
        arrayOf(line.getString("product")),
    ).use { require(it.moveToFirst()) { "الصنف غير متزامن على الكاشير" }; it.getString(0) }
}
