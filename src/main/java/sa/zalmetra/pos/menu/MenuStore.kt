/*
 * Keeps the local SQLite state for menu devices: which device tokens are linked and each device's
 * screen settings, per-product option JSON, incoming orders with per-shift receipt numbers, and a
 * short-lived order board. Devices are keyed by the SHA-256 hex that hash produces, so the
 * per-device methods take that hash, while addDevice, addDeviceWithinLimit and allowed take the
 * raw token. Every database method is @Synchronized on the store, so multi-step work such as
 * setDeviceMode, advanceBoard and receive is not interleaved with other calls on the same
 * instance. Linking and unlinking bump deviceChanges, and saving options fires onCatalogChange, so
 * observers learn of changes without polling.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Schema version 11: onCreate builds the latest layout directly, and onUpgrade brings older
 * databases forward with one step per version.
 */
class MenuStore(context: Context, name: String = "menu-bridge.db") :
    SQLiteOpenHelper(context, name, null, 11) {

    /** يُستدعى بعد حفظ خيارات منتج. */
    @Volatile var onCatalogChange: (() -> Unit)? = null

    /** يزداد عند كل ربط جهاز أو إلغاء ربطه. */
    internal val deviceChanges = kotlinx.coroutines.flow.MutableStateFlow(0L)

    /**
     * Incrementing instead of setting a fixed value matters because a StateFlow emits only when
     * the value differs, so every link or unlink reaches collectors as a new value.
     */
    private fun devicesChanged() { deviceChanges.value += 1 }

    /**
     * A fresh install gets every devices column at once, so none of the onUpgrade ALTER steps run
     * for it. The board goes through the same two helpers the upgrade path uses, so both paths end
     * with identical board columns.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE product_menu (id TEXT PRIMARY KEY, json TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE devices (tokenHash TEXT PRIMARY KEY, name TEXT NOT NULL, " +
                "reset INTEGER NOT NULL DEFAULT 0, acknowledged INTEGER NOT NULL DEFAULT 0, " +
                "customerDisplay INTEGER NOT NULL DEFAULT 0, mode TEXT NOT NULL DEFAULT 'MENU', " +
                "boardControl INTEGER NOT NULL DEFAULT 0, searchAllowed INTEGER NOT NULL DEFAULT 0, " +
                "notesAllowed INTEGER NOT NULL DEFAULT 0, " +
                "cashierCartPinned INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE orders (id TEXT PRIMARY KEY, device TEXT NOT NULL, " +
                "json TEXT NOT NULL, status TEXT NOT NULL, created INTEGER NOT NULL, " +
                "archived INTEGER NOT NULL DEFAULT 0)"
        )
        // Column order matches orders(), which filters on archived and status and then sorts by
        // created.
        db.execSQL("CREATE INDEX orders_state ON orders(archived,status,created)")
        createBoard(db)
        addBoardShift(db)
        createReceiptNumbers(db)
    }

    private fun createBoard(db: SQLiteDatabase) {
        // IF NOT EXISTS lets this run from both onCreate and the version-6 upgrade step; readyAt
        // stays 0 until boardSet marks a row READY.
        db.execSQL("CREATE TABLE IF NOT EXISTS board (id TEXT PRIMARY KEY, number INTEGER NOT NULL, status TEXT NOT NULL, created INTEGER NOT NULL, readyAt INTEGER NOT NULL DEFAULT 0)")
    }

    private fun addBoardShift(db: SQLiteDatabase) {
        // Existing board rows receive an empty shift, which board() later shows as a dash tag.
        db.execSQL("ALTER TABLE board ADD COLUMN shift TEXT NOT NULL DEFAULT ''")
    }

    /**
     * Each step runs only when the stored version predates the version that added it. For example,
     * upgrading from 9 runs only the cashierCartPinned column and the searchAllowed and
     * notesAllowed columns, while a database at version 1 runs every step.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 5) db.execSQL("ALTER TABLE devices ADD COLUMN mode TEXT NOT NULL DEFAULT 'MENU'")
        if (oldVersion < 6) createBoard(db)
        if (oldVersion < 7) db.execSQL("ALTER TABLE devices ADD COLUMN boardControl INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 8) addBoardShift(db)
        if (oldVersion < 9) createReceiptNumbers(db)
        if (oldVersion < 11) db.execSQL("ALTER TABLE devices ADD COLUMN cashierCartPinned INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE devices ADD COLUMN searchAllowed INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE devices ADD COLUMN notesAllowed INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE devices ADD COLUMN reset INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE devices ADD COLUMN acknowledged INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 3) db.execSQL("ALTER TABLE devices ADD COLUMN customerDisplay INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE orders ADD COLUMN archived INTEGER NOT NULL DEFAULT 0")
            db.execSQL("CREATE INDEX orders_state ON orders(archived,status,created)")
        }
    }

    /**
     * Builds one JSONObject per linked device with tokenHash exposed as id; flag columns become
     * booleans through ==1, while reset and acknowledged stay numbers to match resetVersion and
     * acknowledgeReset.
     */
    @Synchronized
    fun devices(): List<JSONObject> = readableDatabase.rawQuery(
        "SELECT tokenHash,name,reset,acknowledged,customerDisplay,mode,boardControl,searchAllowed,notesAllowed,cashierCartPinned FROM devices", null
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(JSONObject()
                .put("id", cursor.getString(0))
                .put("name", cursor.getString(1))
                .put("reset", cursor.getLong(2))
                .put("acknowledged", cursor.getLong(3))
                .put("customerDisplay", cursor.getInt(4) == 1)
                .put("mode", cursor.getString(5))
                .put("boardControl", cursor.getInt(6) == 1)
                .put("searchAllowed", cursor.getInt(7) == 1)
                .put("notesAllowed", cursor.getInt(8) == 1)
                .put("cashierCartPinned", cursor.getInt(9) == 1))
        }
    }

    @Synchronized
    fun deviceMode(device: String): String = readableDatabase.rawQuery(
        "SELECT mode FROM devices WHERE tokenHash=?", arrayOf(device)
    ).use {
        // check throws IllegalStateException when no row matches, so callers must pass the hash of
        // a linked device.
        check(it.moveToFirst()); it.getString(0)
    }

    @Synchronized
    fun setDeviceMode(device: String, mode: String) {
        require(mode in setOf("MENU", "INTERNAL", "STATUS", "HANDOFF", "VIEW"))
        // customerDisplay survives only a move within MENU and VIEW on a device that already had
        // it on. For example, VIEW to MENU with display on keeps both display and pin, while MENU
        // to STATUS writes 0 to both. Short-circuiting means deviceMode, which throws for an
        // unlinked device, is reached only when the new mode is MENU or VIEW. Every mode change
        // also increments reset.
        val menuScreen = mode in setOf("MENU", "VIEW") &&
            deviceMode(device) in setOf("MENU", "VIEW") && customerDisplay(device)
        writableDatabase.execSQL(
            // بطاقة الكاشير ميزة شاشة MENU/VIEW فقط؛ أي وضع غيرها يمسحها إلى القيمة الآمنة.
            "UPDATE devices SET mode=?,customerDisplay=?,cashierCartPinned=CASE WHEN ?=1 THEN cashierCartPinned ELSE 0 END,reset=reset+1 WHERE tokenHash=?",
            arrayOf(mode, if (menuScreen) 1 else 0, if (menuScreen) 1 else 0, device)
        )
    }

    @Synchronized
    fun renameDevice(device: String, name: String) {
        // Blank names fail before any write; the stored name is trimmed and cut to 60 characters,
        // and an unknown hash updates no row without error.
        require(name.isNotBlank()) { "اكتب اسمًا للجهاز" }
        writableDatabase.update(
            "devices",
            android.content.ContentValues().apply { put("name", name.trim().take(60)) },
            "tokenHash=?",
            arrayOf(device)
        )
    }

    /**
     * يضبط قدرتَي البحث والملاحظات كلٌّ على حدة (null يترك قيمة الحقل كما هي).
     */
    @Synchronized
    fun setMenuCapabilities(device: String, search: Boolean? = null, notes: Boolean? = null) {
        // Only non-null arguments are written, so passing both as null fails the first require. An
        // update that touches no row fails the second require with the unlinked-device message.
        val values = android.content.ContentValues()
        search?.let { values.put("searchAllowed", if (it) 1 else 0) }
        notes?.let { values.put("notesAllowed", if (it) 1 else 0) }
        require(values.size() > 0)
        require(
            writableDatabase.update("devices", values, "tokenHash=?", arrayOf(device)) == 1
        ) { "الجهاز لم يعد مرتبطًا" }
    }

    /** يقرأ قدرة البحث كما هي الآن. */
    @Synchronized
    fun searchAllowed(device: String): Boolean = readableDatabase.rawQuery(
        "SELECT searchAllowed FROM devices WHERE tokenHash=?",
        arrayOf(device)
    ).use { it.moveToFirst() && it.getInt(0) == 1 }

    /**
     * يقرأ قدرة الملاحظات كما هي الآن؛ لا تُتاح إلا لجهاز في وضع MENU أو INTERNAL.
     */
    @Synchronized
    fun notesAllowed(device: String): Boolean = readableDatabase.rawQuery(
        "SELECT notesAllowed FROM devices WHERE tokenHash=? " +
            "AND mode IN ('MENU','INTERNAL')",
        arrayOf(device)
    ).use { it.moveToFirst() && it.getInt(0) == 1 }

    /**
     * The flag is stored whatever the current mode is, but boardControl() honours it only while
     * the device is INTERNAL.
     */
    @Synchronized
    fun setBoardControl(device: String, enabled: Boolean) {
        val values = android.content.ContentValues().apply { put("boardControl", if (enabled) 1 else 0) }
        writableDatabase.update("devices", values, "tokenHash=?", arrayOf(device))
    }

    /** يُخوّل تسليم الطلبات لجهاز في وضع «تسليم الطلبات» أو لجهاز داخلي مُنح التحكم بالشاشة. */
    @Synchronized
    fun boardControl(device: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM devices WHERE tokenHash=? AND (mode='HANDOFF' OR (mode='INTERNAL' AND boardControl=1))",
        arrayOf(device)
    ).use { it.moveToFirst() }

    /**
     * True when at least one STATUS or HANDOFF device is linked; hasStatusDevice below counts only
     * STATUS.
     */
    @Synchronized
    fun hasBoardDevice(): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM devices WHERE mode IN ('STATUS','HANDOFF') LIMIT 1", null
    ).use { it.moveToFirst() }

    @Synchronized
    fun hasStatusDevice(): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM devices WHERE mode='STATUS' LIMIT 1", null
    ).use { it.moveToFirst() }

    /**
     * CONFLICT_IGNORE means adding an id that already exists leaves its number, status, shift and
     * created time unchanged.
     */
    @Synchronized
    fun boardAdd(id: String, number: Int, shift: String = "") {
        val values = android.content.ContentValues().apply {
            put("id", id); put("number", number); put("status", "PREPARING")
            put("created", System.currentTimeMillis()); put("shift", shift)
        }
        writableDatabase.insertWithOnConflict("board", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    @Synchronized
    fun boardSet(id: String, status: String) {
        // Only READY stamps readyAt. Moving to DONE or back to PREPARING keeps the earlier
        // timestamp.
        require(status in setOf("PREPARING", "READY", "DONE"))
        val values = android.content.ContentValues().apply {
            put("status", status)
            if (status == "READY") put("readyAt", System.currentTimeMillis())
        }
        writableDatabase.update("board", values, "id=?", arrayOf(id))
    }

    /**
     * Checks run in a fixed order: authorisation, existence (IllegalStateException if the row is
     * gone), then the transition. Allowed moves are PREPARING to READY, READY to DONE, or a repeat
     * of the current status, which returns without writing, so a resent request does not restamp
     * readyAt. PREPARING straight to DONE is rejected.
     */
    @Synchronized
    fun advanceBoard(device: String, id: String, next: String) {
        require(boardControl(device)) { "هذا الجهاز غير مخوّل باعتماد الطلبات" }
        val status = boardStatus(id) ?: error("الطلب غير موجود؛ حدّث القائمة")
        require(next in setOf("READY", "DONE"))
        require(status == next || (status == "PREPARING" && next == "READY") || (status == "READY" && next == "DONE")) { "تغيرت حالة الطلب؛ حدّث القائمة قبل المحاولة" }
        if (status != next) boardSet(id, next)
    }

    /**
     * Deletes the row whatever its status.
     */
    @Synchronized
    fun boardRemove(id: String) { writableDatabase.delete("board", "id=?", arrayOf(id)) }

    @Synchronized
    fun boardStatus(id: String): String? = readableDatabase.rawQuery(
        "SELECT status FROM board WHERE id=?", arrayOf(id)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Includes every stored row, even DONE rows and expired READY rows that board() has not yet
     * pruned.
     */
    @Synchronized
    fun boardIds(): Set<String> = readableDatabase.rawQuery("SELECT id FROM board", null).use { c ->
        buildSet { while (c.moveToNext()) add(c.getString(0)) }
    }

    @Synchronized
    fun board(readyMinutes: Int): List<JSONObject> {
        val now = System.currentTimeMillis()
        // Pruning happens on every read, so rows created more than 12 hours ago vanish the next
        // time the board is fetched.
        writableDatabase.delete("board", "created<?", arrayOf((now - 43_200_000L).toString())) // يحذف ما مضى عليه أكثر من 12 ساعة
        // DONE rows are never listed. With readyMinutes 5 the cutoff is now minus 300,000 ms, so a
        // row marked READY 6 minutes ago drops out. Multiplying by 60L widens to Long before the
        // product is formed.
        val rows = readableDatabase.rawQuery(
            "SELECT id,number,status,readyAt,shift FROM board WHERE status='PREPARING' OR (status='READY' AND readyAt>=?) ORDER BY created",
            arrayOf((now - readyMinutes * 60L * 1000L).toString())
        ).use { c -> buildList { while (c.moveToNext()) add(JSONObject().put("id", c.getString(0)).put("number", c.getInt(1)).put("status", c.getString(2)).put("readyAt", c.getLong(3)).put("shift", c.getString(4))) } }
        // Only numbers that appear more than once among the visible rows get a tag. For example,
        // two rows numbered 12 with shifts "A" and "" are tagged "A" and "—", while a lone number
        // 13 gets no tag.
        rows.groupingBy { it.getInt("number") }.eachCount().filterValues { it > 1 }.keys
            .forEach { number -> rows.filter { it.getInt("number") == number }.forEach { it.put("tag", it.getString("shift").ifBlank { "—" }) } }
        return rows
    }

    @Synchronized
    fun setCustomerDisplay(device: String, enabled: Boolean) {
        // Enabling requires a MENU or VIEW device, and deviceMode throws if the device is
        // unlinked. Disabling skips the mode check and also clears the pin, so a pin is never left
        // set with the display off.
        require(!enabled || deviceMode(device) in setOf("MENU", "VIEW")) {
            "عرض سلة العميل متاح لأجهزة المنيو فقط، وليس جهاز الموظف"
        }
        val values = android.content.ContentValues().apply {
            put("customerDisplay", if (enabled) 1 else 0)
            if (!enabled) put("cashierCartPinned", 0)
        }
        writableDatabase.update("devices", values, "tokenHash=?", arrayOf(device))
    }

    /**
     * يثبّت بطاقة الكاشير أو يلغي تثبيتها؛ التفعيل يتطلب عرض سلة العميل على جهاز MENU أو VIEW.
     */
    @Synchronized
    fun setCashierCartPinned(device: String, enabled: Boolean) {
        // Reads every device to find this one; an unknown hash throws IllegalArgumentException.
        // Enabling needs display on and a MENU or VIEW mode, and disabling is always allowed.
        val row = devices().firstOrNull { it.getString("id") == device }
            ?: throw IllegalArgumentException("الجهاز غير مرتبط")
        require(!enabled || row.getBoolean("customerDisplay") && deviceMode(device) in setOf("MENU", "VIEW")) {
            "فعّل عرض سلة الكاشير لهذا الجهاز أولًا"
        }
        val values = android.content.ContentValues().apply { put("cashierCartPinned", if (enabled) 1 else 0) }
        writableDatabase.update("devices", values, "tokenHash=?", arrayOf(device))
    }

    /**
     * An unlinked device returns false here because customerDisplay is false, so deviceMode is
     * never reached for it. A stored 1 reads as false once display is off or the mode has moved
     * away.
     */
    @Synchronized
    fun cashierCartPinned(device: String): Boolean {
        // لا يُعتدّ بالتثبيت إلا لأجهزة MENU/VIEW التي فُعّل لها عرض سلة العميل.
        if (!customerDisplay(device) || deviceMode(device) !in setOf("MENU", "VIEW")) return false
        return readableDatabase.rawQuery(
            "SELECT cashierCartPinned FROM devices WHERE tokenHash=?", arrayOf(device)
        ).use { it.moveToFirst() && it.getInt(0) == 1 }
    }

    /**
     * Returns false both for an unlinked device and for display off.
     */
    @Synchronized
    fun customerDisplay(device: String): Boolean = readableDatabase.rawQuery(
        "SELECT customerDisplay FROM devices WHERE tokenHash=?", arrayOf(device)
    ).use { it.moveToFirst() && it.getInt(0) == 1 }

    @Synchronized
    fun requestReset(device: String) {
        // Only reset moves, so acknowledged lags behind reset until acknowledgeReset catches it
        // up.
        writableDatabase.execSQL("UPDATE devices SET reset=reset+1 WHERE tokenHash=?", arrayOf(device))
    }

    /**
     * Throws IllegalStateException for an unlinked device.
     */
    @Synchronized
    fun resetVersion(device: String): Long = readableDatabase.rawQuery(
        "SELECT reset FROM devices WHERE tokenHash=?", arrayOf(device)
    ).use { check(it.moveToFirst()); it.getLong(0) }

    @Synchronized
    fun acknowledgeReset(device: String, version: Long) {
        // The write lands only if version still equals reset. If reset moved from 3 to 4 after the
        // device read 3, acknowledging 3 changes nothing, and the newer reset stays
        // unacknowledged.
        writableDatabase.execSQL(
            "UPDATE devices SET acknowledged=? WHERE tokenHash=? AND reset=?",
            arrayOf(version, device, version)
        )
    }

    /**
     * A product with no saved row gets an empty object, not null.
     */
    @Synchronized
    fun options(id: String): JSONObject = readableDatabase.rawQuery(
        "SELECT json FROM product_menu WHERE id=?", arrayOf(id)
    ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else JSONObject() }

    @Synchronized
    fun saveOptions(id: String, json: JSONObject) {
        val values = android.content.ContentValues().apply {
            put("id", id)
            // put mutates the caller's JSONObject, adding updatedAt to it as well as to the stored
            // text; CONFLICT_REPLACE overwrites any earlier row for the id.
            put("json", json.put("updatedAt", System.currentTimeMillis()).toString())
        }
        writableDatabase.insertWithOnConflict("product_menu", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        // Runs after the write, while the store's lock is still held.
        onCatalogChange?.invoke()
    }

    /** يُعيد [[orderId, status]] لطلبات الـ[hours] الأخيرة لجهازٍ محدد، بحدٍّ أقصى [limit]. */
    @Synchronized
    fun deviceOrders(device: String, hours: Int = 3, limit: Int = 5) =
        readableDatabase.rawQuery(
            "SELECT id,status FROM orders WHERE device=? AND created>=? " +
                "ORDER BY created DESC LIMIT $limit",
            arrayOf(device, (System.currentTimeMillis() - hours * 3_600_000L).toString())
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }

    /**
     * SHA-256 over the token's UTF-8 bytes, rendered as 64 lowercase hex characters. It touches no
     * database, so it is not synchronized.
     */
    fun hash(token: String): String = MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray())
        .joinToString("") { "%02x".format(it) }

    @Synchronized
    fun addDevice(token: String, name: String) {
        val values = android.content.ContentValues().apply {
            put("tokenHash", hash(token)); put("name", name.take(60))
        }
        // Only the hash is stored and mode takes its MENU default. Linking a token twice throws on
        // the primary key, so devicesChanged is skipped.
        writableDatabase.insertOrThrow("devices", null, values)
        devicesChanged()
    }

    /** يُعيد عدد الأجهزة المرتبطة حاليًا. */
    @Synchronized
    fun deviceCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM devices", null
    ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * يربط جهازًا جديدًا داخل معاملة واحدة تفحص العدد الحالي وتحذف الجهاز
     * المستبدَل [replace] إن وُجد ثم تُدرج الجديد. [limit] null يعني بلا سقف.
     */
    @Synchronized
    fun addDeviceWithinLimit(
        token: String,
        name: String,
        kind: String,
        limit: Int?,
        replace: String? = null
    ) {
        // Only MENU or STATUS devices are linked here, and a limit must be null or between 1 and
        // 50.
        require(kind in setOf("MENU", "STATUS"))
        require(limit == null || limit in 1..50)
        val db = writableDatabase
        // The check, delete and insert commit together; any require, check or insert failure
        // throws before setTransactionSuccessful, so endTransaction rolls back and the replaced
        // device is kept.
        db.beginTransaction()
        try {
            if (replace != null) {
                val target = db.rawQuery(
                    "SELECT 1 FROM devices WHERE tokenHash=?", arrayOf(replace)
                ).use { it.moveToFirst() }
                require(target) { "الجهاز المحدد لم يعد مرتبطًا؛ أعد مراجعة الربط" }
            }
            val current = db.rawQuery("SELECT COUNT(*) FROM devices", null)
                .use { it.moveToFirst(); it.getInt(0) }
            // يُطرح من العدّ الجهازُ الذي سيُحذف داخل هذه المعاملة ذاتها.
            val afterReplacement = current - (if (replace != null) 1 else 0)
            // With limit 3 and three devices linked, a plain link fails because 3 < 3 is false;
            // naming one to replace gives 2 < 3 and passes.
            require(limit == null || afterReplacement < limit) {
                "اكتمل حد الأجهزة المرتبطة؛ اختر من الكاشير جهازًا لفك ارتباطه ومتابعة الربط"
            }
            if (replace != null) {
                // The row was seen earlier in this same transaction, so exactly one deletion is
                // expected.
                check(
                    db.delete("devices", "tokenHash=?", arrayOf(replace)) == 1
                )
            }
            // If the new token's hash is already linked, this throws and the whole transaction
            // rolls back, including the replace deletion.
            db.insertOrThrow("devices", null, android.content.ContentValues().apply {
                put("tokenHash", hash(token))
                put("name", name.take(60))
                put("mode", kind)
            })
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Observers are notified only after a commit; any failure has already thrown before this
        // line.
        devicesChanged()
    }

    @Synchronized
    fun allowed(token: String): Boolean {
        // Tokens outside 40 to 100 characters are rejected without hashing or querying.
        if (token.length !in 40..100) return false // سقف أعلى يحدّ طول الرمز قبل التجزئة
        return readableDatabase.rawQuery(
            "SELECT 1 FROM devices WHERE tokenHash=?", arrayOf(hash(token))
        ).use { it.moveToFirst() }
    }

    @Synchronized
    fun revokeDevice(device: String) {
        // Observers are notified only when a row was actually removed; orders from the device
        // remain.
        if (writableDatabase.delete("devices", "tokenHash=?", arrayOf(device)) > 0) devicesChanged()
    }

    @Synchronized
    fun revokeAll() {
        // Same rule as revokeDevice: an already empty table sends no notification.
        if (writableDatabase.delete("devices", null, null) > 0) devicesChanged()
    }

    @Synchronized
    fun existing(id: String, device: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT json FROM orders WHERE id=? AND device=?", arrayOf(id, device)
    ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    private fun createReceiptNumbers(db: SQLiteDatabase) {
        // One row per shift id holds the next receipt number to hand out; a shift with no row
        // starts at 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS menu_receipt_sequences (shiftId TEXT PRIMARY KEY, nextNumber INTEGER NOT NULL)")
    }

    @Synchronized
    fun receive(
        id: String,
        device: String,
        order: JSONObject,
        shiftId: String = "BEFORE_SHIFT",
        shiftName: String = ""
    ): JSONObject {
        // Idempotent per id and device: a repeat returns the stored JSON with its original
        // receiptNumber and consumes no number. Otherwise numbering, the counter bump and the
        // order insert commit as one transaction with status NEW.
        val db = writableDatabase
        db.beginTransaction()
        try {
            existing(id, device)?.let {
                // Marking the transaction successful before returning lets finally end it
                // normally, with nothing written.
                db.setTransactionSuccessful()
                return it
            }
            // A shift whose stored nextNumber is 7 gives this order 7 and stores 8; a new shift
            // gives 1 and stores 2.
            val next = db.rawQuery(
                "SELECT nextNumber FROM menu_receipt_sequences WHERE shiftId=?",
                arrayOf(shiftId)
            ).use { if (it.moveToFirst()) it.getLong(0) else 1L }
            check(next in 1L until Int.MAX_VALUE.toLong()) { "تعذر تخصيص رقم متابعة جديد" }
            // Copying through toString leaves the caller's order object unchanged.
            val numbered = JSONObject(order.toString())
                .put("receiptNumber", next)
                .put("receiptShiftId", shiftId)
                .put("receiptShift", shiftName)
            db.insertWithOnConflict(
                "menu_receipt_sequences",
                null,
                android.content.ContentValues().apply {
                    put("shiftId", shiftId)
                    put("nextNumber", next + 1)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
            // An id already stored under a different device makes this throw on the primary key,
            // which also rolls back the counter bump.
            db.insertOrThrow("orders", null, android.content.ContentValues().apply {
                put("id", id)
                put("device", device)
                put("json", numbered.toString())
                put("status", "NEW")
                put("created", System.currentTimeMillis())
            })
            db.setTransactionSuccessful()
            return numbered
        } finally {
            db.endTransaction()
        }
    }

    /**
     * يجلب مصدر كل طلب على دفعات من 400 معرّف؛ الطلبات ذات JSON التالف تُتخطّى.
     */
    @Synchronized
    internal fun reportSources(
        orderIds: Collection<String>
    ): Map<String, sa.zalmetra.pos.reporting.MenuSourceReport.Source> {
        val result = linkedMapOf<String, sa.zalmetra.pos.reporting.MenuSourceReport.Source>()
        // Duplicate ids are removed first, and chunks of 400 cap the bound parameters in each
        // statement at 400.
        orderIds.distinct().chunked(400).forEach { ids ->
            if (ids.isNotEmpty()) {
                val placeholders = ids.joinToString(",") { "?" }
                readableDatabase.rawQuery(
                    "SELECT id,device,json FROM orders WHERE id IN ($placeholders)",
                    ids.toTypedArray()
                ).use { c ->
                    while (c.moveToNext()) {
                        // Rows whose JSON fails to parse are skipped; ids with no row are simply
                        // absent from the map. Missing fields come through as "" from optString
                        // and 0 from optLong.
                        val raw = runCatching { JSONObject(c.getString(2)) }.getOrNull()
                            ?: continue
                        val orderId = c.getString(0)
                        result[orderId] =
                            sa.zalmetra.pos.reporting.MenuSourceReport.Source(
                                orderId,
                                raw.optString("source"),
                                c.getString(1),
                                raw.optString("deviceName"),
                                raw.optLong("receiptNumber")
                            )
                    }
                }
            }
        }
        return result
    }

    /**
     * The history view shows REJECTED and TRANSFERRED orders, newest first, capped at 100,
     * archived or not. The default view shows unarchived NEW and SEEN orders. In both, the status
     * column overwrites any status inside the stored JSON.
     */
    @Synchronized
    fun orders(history: Boolean = false): List<JSONObject> =
        readableDatabase.rawQuery(
            "SELECT json,status FROM orders WHERE " +
                if (history) "status IN ('REJECTED','TRANSFERRED') ORDER BY created DESC LIMIT 100"
                else "archived=0 AND status IN ('NEW','SEEN') ORDER BY created DESC",
            null
        ).use { c -> buildList { while (c.moveToNext()) add(JSONObject(c.getString(0)).put("status", c.getString(1))) } }

    @Synchronized
    fun archiveCompleted(closedAt: Long) {
        // Only finished orders created at or before closedAt are archived; NEW and SEEN orders are
        // never touched, and history() still lists archived rows.
        writableDatabase.execSQL(
            "UPDATE orders SET archived=1 WHERE created<=? AND status IN ('REJECTED','TRANSFERRED') AND archived=0",
            arrayOf<Any>(closedAt)
        )
    }

    @Synchronized
    fun status(id: String, status: String) {
        // Any listed status may replace any other, and an unknown id updates nothing.
        require(status in setOf("NEW", "SEEN", "REJECTED", "TRANSFERRED"))
        val values = android.content.ContentValues().apply { put("status", status) }
        writableDatabase.update("orders", values, "id=?", arrayOf(id))
    }
}
