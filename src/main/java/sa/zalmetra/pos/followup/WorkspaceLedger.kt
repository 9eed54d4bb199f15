/*
 * Keeps a local SQLite side ledger that links this device's products to remote product ids and
 * exchanges stock and sales movements with a remote feed. initialize creates the tables and
 * triggers. Triggers on products, audit_log and sales_returns queue outgoing rows in
 * workspace_stock_out and workspace_sales_out; pending reads these in batches and acknowledge
 * deletes them. receive applies incoming rows in one transaction and advances two cursors, one in
 * workspace_link and one in workspace_cost_cursor. The receiving flag in workspace_map keeps
 * applied remote changes from being queued back out, and weighted costs reach products only once
 * quantities agree.
 */
package sa.zalmetra.pos.followup

import android.database.Cursor
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase

object WorkspaceLedger {
    /**
     * Returns true only when workspace_map exists, that is, once initialize has run on this
     * database.
     */
    fun configured(sql: SupportSQLiteDatabase) = sql.query(
        "SELECT 1 FROM sqlite_master WHERE type='table' AND name='workspace_map'"
    ).use { it.moveToFirst() }
    /**
     * Returns true when the local id is linked to a remote product. It returns false both when the
     * id is unlinked and when the ledger was never initialized, so the workspace_map query never
     * runs against a missing table.
     */
    fun sharedProduct(db: AppDatabase, id: String) = db.openHelper.readableDatabase.run {
        configured(this) && query("SELECT 1 FROM workspace_map WHERE local=?", arrayOf(id))
            .use { it.moveToFirst() }
    }
    /**
     * Every statement is guarded by IF NOT EXISTS or OR IGNORE, so this can run again on each
     * start. It must run before any method that reads the ledger tables.
     */
    fun initialize(sql: SupportSQLiteDatabase, branch: String, device: String) {
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_link(singleton INTEGER PRIMARY KEY CHECK(singleton=1),branch TEXT NOT NULL,device TEXT NOT NULL,cursor INTEGER NOT NULL DEFAULT 0)")
        // singleton is constrained to 1, so the first branch and device pair written stays. A
        // later call with a different pair leaves that row unchanged, and the check below then
        // throws IllegalStateException.
        sql.execSQL("INSERT OR IGNORE INTO workspace_link(singleton,branch,device) VALUES(1,?,?)",
            arrayOf(branch, device))
        check(sql.query("SELECT 1 FROM workspace_link WHERE branch=? AND device=?",
            arrayOf(branch, device)).use { it.moveToFirst() }) {
            "قاعدة الكاشير مرتبطة بجهاز أو فرع آخر. يلزم مراجعة الاستعادة قبل المزامنة."
        }
        // product is UNIQUE, so a remote product can be linked to only one local id. receiving is
        // the flag that receive raises while it applies remote stock.
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_map(local TEXT PRIMARY KEY,product TEXT UNIQUE NOT NULL,receiving INTEGER NOT NULL DEFAULT 0)")
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_catalog_state(branch TEXT PRIMARY KEY,cursor INTEGER NOT NULL)")
        sql.execSQL("INSERT OR IGNORE INTO workspace_catalog_state VALUES(?,0)", arrayOf(branch))
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_command_receipts(id TEXT PRIMARY KEY,fingerprint TEXT NOT NULL,result TEXT NOT NULL)")
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_photos(product TEXT PRIMARY KEY,local TEXT NOT NULL,digest TEXT NOT NULL,ready INTEGER NOT NULL DEFAULT 0)")
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_stock_out(id TEXT PRIMARY KEY,product TEXT NOT NULL,delta INTEGER NOT NULL,unitCost INTEGER NOT NULL)")
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_local_events(id TEXT PRIMARY KEY)")
        // Every locally queued stock row is remembered here so that receive can recognise its own
        // echo in the remote feed.
        sql.execSQL("CREATE TRIGGER IF NOT EXISTS workspace_remember_stock AFTER INSERT ON workspace_stock_out BEGIN INSERT OR IGNORE INTO workspace_local_events VALUES(NEW.id); END")
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_sales_out(id TEXT NOT NULL,kind TEXT NOT NULL,number TEXT NOT NULL,shift TEXT NOT NULL,at INTEGER NOT NULL,gross INTEGER NOT NULL,tax INTEGER NOT NULL,PRIMARY KEY(id,kind))")
        // The branch's catalog cursor is reset to 0 only on the run that first creates
        // workspace_tax_managed. On later runs the table exists and the cursor is left as it is.
        if (!sql.query("SELECT 1 FROM sqlite_master WHERE name='workspace_tax_managed'")
                .use { it.moveToFirst() }) {
            sql.execSQL("CREATE TABLE workspace_tax_managed(local TEXT PRIMARY KEY)")
            sql.execSQL("UPDATE workspace_catalog_state SET cursor=0 WHERE branch=?", arrayOf(branch))
        }
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_cost_cursor(singleton INTEGER PRIMARY KEY,seq INTEGER NOT NULL)")
        sql.execSQL("INSERT OR IGNORE INTO workspace_cost_cursor VALUES(1,0)")
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_cost(product TEXT PRIMARY KEY,qty INTEGER NOT NULL,cost INTEGER NOT NULL,dirty INTEGER NOT NULL)")
        // This partial index covers only rows still waiting for settlement (dirty=1), which is
        // what the settlement query in receive filters on.
        sql.execSQL("CREATE INDEX IF NOT EXISTS workspace_unsettled_cost ON workspace_cost(product) WHERE dirty=1")
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_cost_input(local TEXT PRIMARY KEY,unitCost INTEGER NOT NULL)")
        sql.execSQL("CREATE TABLE IF NOT EXISTS workspace_event_product(id TEXT PRIMARY KEY,product TEXT NOT NULL)")
        sql.execSQL("CREATE TRIGGER IF NOT EXISTS workspace_tag_stock AFTER INSERT ON workspace_stock_out BEGIN INSERT OR IGNORE INTO workspace_event_product VALUES(NEW.id,NEW.product); END")
        // The old trigger name is dropped before the current one is created, so two stock triggers
        // never both fire.
        sql.execSQL("DROP TRIGGER IF EXISTS workspace_stock_delta")
        // Fires only for linked products whose receiving flag is 0, so local edits are queued but
        // changes made by receive are not. Example: a quantity change from 5000 to 3000 queues a
        // delta of -2000. The unit cost comes from a pending workspace_cost_input entry if there
        // is one, else from costMinor, and that entry is then consumed.
        sql.execSQL("""CREATE TRIGGER IF NOT EXISTS workspace_stock_delta85 AFTER UPDATE OF currentQuantityMilli ON products
            WHEN NEW.currentQuantityMilli<>OLD.currentQuantityMilli AND EXISTS(SELECT 1 FROM workspace_map WHERE local=NEW.id AND receiving=0)
            BEGIN INSERT INTO workspace_stock_out SELECT lower(hex(randomblob(16))),product,NEW.currentQuantityMilli-OLD.currentQuantityMilli,
            COALESCE((SELECT unitCost FROM workspace_cost_input WHERE local=NEW.id),NEW.costMinor)
            FROM workspace_map WHERE local=NEW.id;
            DELETE FROM workspace_cost_input WHERE local=NEW.id; END""".trimIndent())
        // Queues an invoice as SALE on CREATE, or as FULL_RETURN on REFUND using the refund shift
        // and time. A missing shift becomes '-'. The key (id,kind) lets one invoice appear both as
        // a sale and as a full return.
        sql.execSQL("""CREATE TRIGGER IF NOT EXISTS workspace_sale AFTER INSERT ON audit_log
            WHEN NEW.entityType='SALE' AND NEW.action IN ('CREATE','REFUND')
            BEGIN INSERT INTO workspace_sales_out SELECT id,CASE NEW.action WHEN 'CREATE' THEN 'SALE' ELSE 'FULL_RETURN' END,invoiceNumber,
            COALESCE(CASE NEW.action WHEN 'CREATE' THEN shiftId ELSE refundedShiftId END,'-'),
            CASE NEW.action WHEN 'CREATE' THEN invoiceDateUtc ELSE COALESCE(refundedAtUtc,NEW.createdAtUtc) END,grandTotalMinor,taxTotalMinor FROM sales_invoices WHERE id=NEW.entityId; END""".trimIndent())
        // Partial returns are queued with kind RETURN, taken directly from the new sales_returns
        // row.
        sql.execSQL("CREATE TRIGGER IF NOT EXISTS workspace_return AFTER INSERT ON sales_returns BEGIN\n            INSERT INTO workspace_sales_out VALUES(NEW.id,'RETURN',NEW.number,NEW.shiftId,NEW.returnedAtUtc,NEW.grossMinor,NEW.taxMinor); END")
    }
    /**
     * Re-mapping the same pair does nothing, while mapping a local id to a different remote throws
     * IllegalStateException. A new link with a nonzero opening quantity queues that quantity as a
     * stock movement at the given cost.
     */
    fun map(sql: SupportSQLiteDatabase, local: String, remote: String, opening: Long, cost: Long) {
        val existing = sql.query("SELECT product FROM workspace_map WHERE local=?", arrayOf(local))
            .use { if (it.moveToFirst()) it.getString(0) else null }
        if (existing != null) check(existing == remote) else {
            sql.execSQL("INSERT INTO workspace_map(local,product) VALUES(?,?)", arrayOf(local, remote))
            if (opening != 0L) sql.execSQL("INSERT INTO workspace_stock_out VALUES(lower(hex(randomblob(16))),?,?,?)",
                arrayOf(remote, opening, cost))
        }
    }
    /**
     * Records the unit cost of an upcoming local stock increase, so the stock trigger sends it
     * instead of costMinor. Nothing is stored for a non-positive quantity, when the ledger is not
     * initialized, or when the product is unlinked (the SELECT then yields no row).
     */
    fun incomingCost(db: AppDatabase, local: String, quantity: Long, unitCost: Long) {
        if (quantity <= 0L) return
        val sql = db.openHelper.writableDatabase
        if (sql.query("SELECT 1 FROM sqlite_master WHERE name='workspace_cost_input'").use { it.moveToFirst() }) {
            sql.execSQL("INSERT OR REPLACE INTO workspace_cost_input SELECT local,? FROM workspace_map WHERE local=?",
                arrayOf(unitCost, local))
        }
    }
    /**
     * Computes the average cost after adding delta units at value each. Outflows keep the old
     * cost, and an empty or negative stock takes the incoming cost. Example: qty 10, cost 100,
     * delta 10, value 200 gives (1000+2000)/20 = 150, rounded half up. addExact and longValueExact
     * throw ArithmeticException on overflow.
     */
    internal fun weighted(qty: Long, cost: Long, delta: Long, value: Long): Long =
        when {
            delta <= 0L -> cost
            qty <= 0L -> value
            else -> BigDecimal.valueOf(cost).multiply(BigDecimal.valueOf(qty))
                .add(BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(delta)))
                .divide(BigDecimal.valueOf(Math.addExact(qty, delta)), 0, RoundingMode.HALF_UP)
                .longValueExact()
        }
    /**
     * Returns the lower of the stock cursor and the cost cursor, which is where the remote feed
     * must resume so that neither cursor misses a row. Throws if initialize has not inserted the
     * singleton rows.
     */
    fun cursor(sql: SupportSQLiteDatabase): Long = sql.query(
        "SELECT MIN(cursor,seq) FROM workspace_link,workspace_cost_cursor").use { rows ->
        check(rows.moveToFirst())
        rows.getLong(0)
    }
    /**
     * Expects rows in ascending seq order, and each cursor ends at the last seq it handled. All
     * changes, including the saved cursors, commit together or roll back on any exception.
     */
    suspend fun receive(db: AppDatabase, device: String, rows: JSONArray) {
        db.withTransaction {
            val sql = db.openHelper.writableDatabase
            val dao = db.catalogDao()
            var cursor = sql.query("SELECT cursor FROM workspace_link").use { rows2 ->
                check(rows2.moveToFirst())
                rows2.getLong(0)
            }
            var costCursor = sql.query("SELECT seq FROM workspace_cost_cursor").use { rows2 ->
                check(rows2.moveToFirst())
                rows2.getLong(0)
            }
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val sequence = row.getLong("seq")
                val remote = row.getString("product")
                // Every row past the cost cursor updates workspace_cost, including this device's
                // own echoes, so the tracked quantity follows the full remote history.
                if (sequence > costCursor) {
                    val current = sql.query("SELECT qty,cost FROM workspace_cost WHERE product=?", arrayOf(remote))
                        .use { if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null }
                    val delta = row.getLong("delta")
                    val incoming = row.getLong("unitCost")
                    val qty = current?.first ?: 0L
                    // When there is no prior row, the incoming cost starts the average and qty
                    // starts at 0.
                    val average = current?.second?.let { weighted(qty, it, delta, incoming) } ?: incoming
                    sql.execSQL("INSERT OR REPLACE INTO workspace_cost VALUES(?,?,?,1)",
                        arrayOf(remote, Math.addExact(qty, delta), average))
                    costCursor = sequence
                }
                // A row skipped here may still have updated the cost above, because the two
                // cursors can differ.
                if (sequence <= cursor) continue
                // Falls back to id when the row has no event field or that field is empty.
                val id = row.optString("event").ifEmpty { row.getString("id") }
                // A row from this device whose id is still pending is the echo of a local movement
                // that is already in stock. It is only confirmed and dropped from tracking, not
                // applied again.
                if (row.getString("device") == device && sql.query("SELECT 1 FROM workspace_local_events WHERE id=?",
                        arrayOf(id)).use { it.moveToFirst() }) {
                    sql.execSQL("DELETE FROM workspace_local_events WHERE id=?", arrayOf(id))
                    sql.execSQL("DELETE FROM workspace_event_product WHERE id=?", arrayOf(id))
                    cursor = sequence
                    continue
                }
                // An unlinked remote product aborts the whole transaction, so mapping must come
                // before that product's movements.
                val local = sql.query("SELECT local FROM workspace_map WHERE product=?", arrayOf(remote))
                    .use { if (it.moveToFirst()) it.getString(0) else error("يلزم جلب الصنف قبل حركة المخزون") }
                val item = requireNotNull(dao.findProduct(local))
                val delta = row.getLong("delta")
                val quantity = Math.addExact(item.currentQuantityMilli, delta)
                val incoming = row.getLong("unitCost")
                // Uses the same rule as weighted, applied to the local product's own quantity and
                // cost.
                val average = when {
                    delta <= 0L -> item.costMinor
                    item.currentQuantityMilli <= 0L -> incoming
                    else -> BigDecimal.valueOf(item.costMinor).multiply(BigDecimal.valueOf(item.currentQuantityMilli))
                        .add(BigDecimal.valueOf(incoming).multiply(BigDecimal.valueOf(delta)))
                        .divide(BigDecimal.valueOf(quantity), 0, RoundingMode.HALF_UP).longValueExact()
                }
                // Setting receiving=1 around the update keeps workspace_stock_delta85 from queuing
                // this remote change back out.
                sql.execSQL("UPDATE workspace_map SET receiving=1 WHERE local=?", arrayOf(local))
                dao.updateProduct(item.copy(costMinor = average, currentQuantityMilli = quantity,
                    updatedAtUtc = System.currentTimeMillis()))
                sql.execSQL("UPDATE workspace_map SET receiving=0 WHERE local=?", arrayOf(local))
                cursor = sequence
            }
            sql.execSQL("UPDATE workspace_link SET cursor=? WHERE singleton=1", arrayOf(cursor))
            sql.execSQL("UPDATE workspace_cost_cursor SET seq=?", arrayOf(costCursor))
            // تطبيق متوسط التكلفة فقط بعد لحاق مؤشر التكلفة بمؤشر الحركات.
            if (costCursor >= cursor) {
                // A dirty average is copied only when its tracked quantity equals the local
                // quantity and no pending local event touches that product. A pending event with
                // no product tag blocks every product. The rows are collected into a list first,
                // so the cursor is closed before the updates run.
                data class Settled(val local: String, val remote: String?, val average: Long)
                sql.query("""SELECT m.local,c.product,c.cost FROM workspace_cost c
                JOIN workspace_map m ON m.product=c.product JOIN products p ON p.id=m.local
                WHERE c.dirty=1 AND c.qty=p.currentQuantityMilli AND NOT EXISTS
                (SELECT 1 FROM workspace_local_events e LEFT JOIN workspace_event_product t ON t.id=e.id
                 WHERE t.product IS NULL OR t.product=c.product)""").use { rows ->
                    buildList { while (rows.moveToNext()) add(Settled(rows.getString(0), rows.getString(1), rows.getLong(2))) }
                }.forEach { item ->
                    sql.execSQL("UPDATE products SET costMinor=? WHERE id=? AND costMinor<>?", arrayOf(item.average, item.local, item.average))
                    // dirty is cleared even when costMinor already matched, so the row is not
                    // considered again.
                    sql.execSQL("UPDATE workspace_cost SET dirty=0 WHERE product=?", arrayOf(item.remote))
                }
            }
        }
    }
    /**
     * Returns the oldest 40 rows of the chosen outbox in insertion order, each keyed by column
     * name. Integer columns become longs and all other columns become strings. Rows stay queued
     * until acknowledge removes them.
     */
    fun pending(sql: SupportSQLiteDatabase, sales: Boolean) = JSONArray().also { output ->
        sql.query("SELECT * FROM ${if (sales) "workspace_sales_out" else "workspace_stock_out"} ORDER BY rowid LIMIT 40").use { rows ->
            while (rows.moveToNext()) output.put(JSONObject().also { item ->
                rows.columnNames.forEachIndexed { index, name -> if (rows.getType(index) == Cursor.FIELD_TYPE_INTEGER)
                    item.put(name, rows.getLong(index)) else item.put(name, rows.getString(index)) }
            })
        }
    }
    /**
     * Deletes acknowledged rows by key, and ids that are already gone are ignored. Sales rows are
     * matched on both id and kind, because one invoice can be queued twice.
     */
    fun acknowledge(sql: SupportSQLiteDatabase, sales: Boolean, rows: JSONArray) {
        for (i in 0 until rows.length()) rows.getJSONObject(i).let {
            if (sales) sql.execSQL("DELETE FROM workspace_sales_out WHERE id=? AND kind=?", arrayOf(it.getString("id"), it.getString("kind")))
            else sql.execSQL("DELETE FROM workspace_stock_out WHERE id=?", arrayOf(it.getString("id")))
        }
    }
}
