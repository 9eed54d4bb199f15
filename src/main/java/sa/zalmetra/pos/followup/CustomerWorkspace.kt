/*
 * Links this cashier terminal to a remote branch workspace and keeps the two in step. The pairing
 * state (token, branch, actor, label) lives in an encrypted file read and written through
 * FollowupFiles. start creates the token, finish trades it for a branch and applies the location,
 * and refresh then runs a full sync cycle. A refresh applies branch state, flushes the outbox,
 * pulls catalog pages, runs remote commands, flushes again, pulls ledger rows and downloads
 * pending photos. Every server call goes through request, and the linked and syncStatus flows
 * expose progress to observers.
 */
package sa.zalmetra.pos.followup

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.room.withTransaction
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.license.readBounded
import sa.zalmetra.pos.AppContainer
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

class CustomerWorkspace(context: Context, private val app: AppContainer) {
    private val photoDir = File(context.filesDir, "branch-catalog-images")
    private val files = FollowupFiles(context)
    private val link = File(files.folder, "workspace.enc")
    /**
     * Serializes start, finish, uploadLocalCatalog and refresh, so the link file and the outbox
     * are never read and rewritten by two calls at once; foreground waits on it too, through
     * refresh.
     */
    private val sync = Mutex()
    // An existing backup copy also counts as a stored link.
    private fun read() = if (link.exists() || File("${link.path}.bak").exists()) files.readEncrypted(link) else JSONObject()
    /**
     * Read from the file once at construction; after that only finish sets it, and only to true.
     */
    internal val linked = MutableStateFlow(configured())
    private val progress = context.getSharedPreferences("workspace_sync_progress", Context.MODE_PRIVATE)
    /**
     * Starts with just the last-success text; status later adds pending counts and detail.
     */
    val syncStatus = MutableStateFlow(lastSuccess())

    /**
     * Any failure to read or decrypt the file counts as not configured instead of being thrown.
     */
    fun configured() = runCatching { read().has("branch") }.getOrDefault(false)

    private fun lastSuccess(): String {
        // Zero means no cycle has completed; refresh stores the current time in milliseconds after
        // the ledger pull.
        val value = progress.getLong("branchAppliedAt", 0L)
        return if (value == 0L) "بانتظار أول مزامنة" else "آخر مزامنة للفرع ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(value))}"
    }

    private fun status(detail: String = "") {
        val database = app.database.openHelper.readableDatabase
        // When WorkspaceLedger reports its tables are not configured, the previous status text is
        // left unchanged.
        if (!WorkspaceLedger.configured(database)) return
        // One row holds three counts: unsent sales documents, unsent stock movements and photos
        // not yet ready.
        val counts = database.query("SELECT (SELECT COUNT(*) FROM workspace_sales_out),(SELECT COUNT(*) FROM workspace_stock_out),(SELECT COUNT(*) FROM workspace_photos WHERE ready=0)").use {
            check(it.moveToFirst()); listOf(it.getLong(0), it.getLong(1), it.getLong(2))
        }
        // Blank parts are dropped before joining, so counts 3, 0, 0 with no detail give only the
        // last-success text and the pending-sales text.
        syncStatus.value = listOf(
            lastSuccess(),
            if (counts[0] == 0L) "لا توجد مبيعات بانتظار الإرسال" else "مستندات بيع بانتظار الإرسال: ${counts[0]}",
            if (counts[1] > 0L) "حركات مخزون معلّقة: ${counts[1]}" else "",
            if (counts[2] > 0L) "صور بانتظار التنزيل: ${counts[2]}" else "",
            detail
        ).filter(String::isNotBlank).joinToString(" · ")
    }

    /**
     * True only between start writing a token and finish adding the branch.
     */
    fun waitingForApproval(): Boolean = runCatching { read().let { it.has("token") && !it.has("branch") } }.getOrDefault(false)
    suspend fun foreground() {
        if (!linked.value) return
        // Cancellation is rethrown so it propagates; any other failure only updates the status,
        // using the exception message or a default text.
        try { refresh() } catch (error: CancellationException) { throw error } catch (error: Exception) { withContext(Dispatchers.IO) { status(error.message ?: "تحقق من الاتصال") } }
    }

    fun location() = runCatching { read().optString("label") }.getOrDefault("")

    private suspend fun allowed(actor: String) {
        val user = app.database.securityDao().findUserById(actor)
        // A missing or inactive user fails, as does any role other than ADMIN or a lack of any one
        // of the three permissions.
        if (user?.isActive != true || user.role != "ADMIN" || !AccessControl.has(user, AppPermission.FOLLOWUP_ACCESS) || !AccessControl.has(user, AppPermission.USERS) || !AccessControl.has(user, AppPermission.PRODUCTS)) error("يلزم مدير بصلاحيات المتابعة والأجهزة والأصناف")
        if (!app.activation.followupGranted() || !app.activation.isActive()) error("يلزم اشتراك متابعة سارٍ")
    }

    /**
     * Returns the pairing link, which carries the sha256 value of the token and not the token
     * itself.
     */
    suspend fun start(actor: String) = withContext(Dispatchers.IO) { sync.withLock {
        allowed(actor); val current = read(); if (current.has("branch")) error("الكاشير مرتبط بالفعل")
        // Reuses a stored token, so repeated calls give the same link; otherwise 32 random bytes
        // become 64 lowercase hex characters.
        val token = current.optString("token").ifEmpty { ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(Locale.ROOT, it) } }
        files.writeEncrypted(link, JSONObject().put("token", token))
        "https://vendor.example/customers#pair=${sha256(token)}"
    } }

    suspend fun finish(actor: String) = withContext(Dispatchers.IO) { sync.withLock {
        // getString throws when start has not stored a token.
        allowed(actor); val current = read(); val token = current.getString("token")
        val body = JSONObject().put("device", app.activation.request).put("license", String(app.activation.export(), Charsets.UTF_8))
        val response = request(token, "", body)
        // Access is checked again after the round trip, so a permission or subscription lost
        // during the request stops the apply.
        allowed(actor); val location = response.getJSONObject("location")
        // The location is committed before the file records the branch; if the file write then
        // fails, no branch is stored and finish can run again.
        app.database.withTransaction { applyFinishLocation(response) }
        current.put("branch", response.getString("branch")).put("actor", actor)
            .put("label", listOf(location.getString("company"), location.getString("name"), response.getString("terminal")).joinToString(" · "))
        files.writeEncrypted(link, current); linked.value = true
    } }

    suspend fun uploadLocalCatalog(actor: String): Int = withContext(Dispatchers.IO) { sync.withLock {
        allowed(actor); val current = read(); if (!current.has("branch")) error("اربط الكاشير أولًا")
        val products = app.database.catalogDao().getAllProducts().filter { it.isActive && !it.productNumber.startsWith("W-") }
        // Batches of 50, with the actor checked before each; 120 eligible products give batches of
        // 50, 50 and 20, and the result is 120.
        products.chunked(50).forEach { items ->
            allowed(actor)
            val values = JSONArray()
            items.forEach { product -> values.put(JSONObject().put("id", product.id).put("name", product.nameAr).put("amount", product.salePriceMinor).put("barcode", product.barcode).put("tax", JSONObject().put("taxable", product.isTaxable).put("rate", product.taxRateBasisPoints).put("included", product.priceIncludesTax))) }
            val token = current.getString("token")
            request(token, "", JSONObject().put("action", "import").put("items", values))
        }
        products.size
    } }

    suspend fun refresh(actor: String? = null) = withContext(Dispatchers.IO) { sync.withLock {
        if (actor != null) allowed(actor)
        // An unlinked terminal returns without doing anything.
        val current = read(); if (!current.has("branch")) return@withLock
        // The actor stored by finish must still qualify, not only the caller.
        val actorId = current.getString("actor"); allowed(actorId)
        if (!app.activation.followupGranted() || !app.activation.isActive()) error("اشتراك المتابعة غير سارٍ")
        val branch = current.getString("branch"); val db = app.database.openHelper.writableDatabase
        app.database.withTransaction { applyBranchState(db, branch) }
        val token = current.getString("token"); flushOutbox(token)
        // The saved catalog cursor for this branch; check fails if the state row is missing.
        var after = db.query("SELECT cursor FROM workspace_catalog_state WHERE branch=?", arrayOf(branch)).use { check(it.moveToFirst()); it.getLong(0) }
        // Catalog pages are applied until the server reports no more items.
        do {
            val response = request(token, "?catalogAfter=$after", null)
            // Every page must still name the linked branch.
            if (response.getString("branch") != branch) error("تغيّر الفرع؛ أوقفت المزامنة")
            val rows = response.getJSONArray("items"); check(rows.length() <= 100)
            app.commercialAccess.requireWrite()
            // applyCatalogPage returns the cursor used for the next page request.
            app.database.withTransaction { after = applyCatalogPage(branch, rows, after, db) }
            // A page that reports more items must not be empty, so the loop cannot repeat without
            // moving the cursor.
            if (response.getBoolean("more")) check(rows.length() > 0)
        } while (response.getBoolean("more"))

        val commands = request(token, "", WorkspaceCommands.directory(app.database, actorId)).getJSONArray("commands")
        for (index in 0 until commands.length()) {
            val command = commands.getJSONObject(index); allowed(actorId)
            val result = JSONObject().put("action", "command-result").put("id", command.getString("id"))
            // Only IllegalArgumentException marks a command rejected; any other exception aborts
            // the refresh, and the remaining commands go unreported.
            try { result.put("state", "done").put("result", WorkspaceCommands.apply(app.database, app.repository, app.operations, actorId, command)) }
            catch (error: IllegalArgumentException) { result.put("state", "rejected").put("result", error.message ?: "تحقق من بيانات المستند") }
            request(token, "", result)
        }
        // Sends any outbox rows added since the first flush.
        flushOutbox(token)

        do {
            // The cursor is read from the database on every pass, so progress depends on what
            // receive stores.
            val response = request(token, "?cursor=${WorkspaceLedger.cursor(db)}", null)
            // Ledger pages hold at most 40 rows, and a non-empty page is required while more is
            // reported.
            check(response.getString("branch") == branch); val rows = response.getJSONArray("rows"); check(rows.length() <= 40 && (!response.getBoolean("more") || rows.length() > 0))
            WorkspaceLedger.receive(app.database, app.activation.request, rows)
        } while (response.getBoolean("more"))
        // Success is recorded before the photo step, so photo failures never change the last-sync
        // time.
        progress.edit().putLong("branchAppliedAt", System.currentTimeMillis()).apply(); status()
        var photoRetryScheduled = false
        // At most four pending photos per refresh, in rowid order after the last row tried by the
        // previous refresh, wrapping back to the oldest; the rest wait for later refreshes.
        val photoAfter = progress.getLong("photoAfter", 0L)
        val photos = listOf(photoAfter, 0L).distinct().map { from -> db.query("SELECT product,local,digest,rowid FROM workspace_photos WHERE ready=0 AND rowid>? ORDER BY rowid LIMIT 4", arrayOf<Any>(from)).use { result -> buildList { while (result.moveToNext()) add(listOf(result.getString(0), result.getString(1), result.getString(2), result.getLong(3).toString())) } } }.firstOrNull { it.isNotEmpty() }.orEmpty()
        progress.edit().putLong("photoAfter", photos.lastOrNull()?.get(3)?.toLong() ?: 0L).apply()
        photos.forEach { (product, local, digest) ->
            val endpoint = URL("https://vendor.example/api/customer/photo?branch=$branch&id=$product&v=$digest").openConnection() as HttpURLConnection
            // A failure other than cancellation sets the retry flag and moves to the next photo,
            // which stays at ready=0.
            try {
                // Redirects are not followed, so any response other than 200 counts as a failure.
                endpoint.instanceFollowRedirects = false; endpoint.connectTimeout = 10_000; endpoint.readTimeout = 12_000
                endpoint.setRequestProperty("Authorization", "Bearer $token")
                if (endpoint.responseCode != 200) error("لم تكتمل مزامنة الصورة")
                val image = endpoint.inputStream.use { it.readBounded(256 * 1024) }
                // The bytes must hash to the digest stored with the row.
                if (MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(Locale.ROOT, it) } != digest) error("صورة غير مكتملة")
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(image, 0, image.size, bounds)
                // Only the bounds are decoded; undecodable data leaves the width at -1 and fails
                // this check.
                require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096)
                check(photoDir.isDirectory || photoDir.mkdirs())
                val output = File(photoDir, "$product.jpg")
                // The file is written before the row is marked ready, so a ready row always has
                // its file.
                files.atomic(output, image)
                app.database.withTransaction { markPhotoReady(db, local, output, digest, product) }
            } catch (error: CancellationException) { throw error } catch (_: Exception) { photoRetryScheduled = true } finally { endpoint.disconnect() }
        }
        status(if (photoRetryScheduled) "تُعاد محاولة تنزيل الصور تلقائيًا" else "")
    } }

    private suspend fun flushOutbox(token: String) {
        val db = app.database.openHelper.writableDatabase
        // Sales rows go first, then movements; each batch is marked sent only after the server
        // accepts it, and the loop ends when pending returns nothing.
        listOf(true, false).forEach { sales ->
            while (true) {
                val rows = WorkspaceLedger.pending(db, sales); if (rows.length() == 0) break
                request(token, "", JSONObject().put("action", if (sales) "sales" else "movements").put("rows", rows))
                app.database.withTransaction { markOutboxSent(db, sales, rows) }
            }
        }
    }

    /** Seeds the workspace ledger for the branch that finish received. */
    private fun applyFinishLocation(response: JSONObject) {
        WorkspaceLedger.initialize(app.database.openHelper.writableDatabase, response.getString("branch"), app.activation.request)
    }

    /** Reinitializes the workspace ledger on the given database and branch. */
    private fun applyBranchState(sql: SupportSQLiteDatabase, branch: String) {
        WorkspaceLedger.initialize(sql, branch, app.activation.request)
    }

    /**
     * Applies one catalog page, then advances the branch's stored cursor to the page's last seq
     * and returns it (or the old cursor for an empty page).
     */
    private suspend fun applyCatalogPage(branch: String, items: JSONArray, after: Long, sql: SupportSQLiteDatabase): Long {
        WorkspaceCatalog.applyPage(app.database, branch, items)
        if (items.length() == 0) return after
        val upper = items.getJSONObject(items.length() - 1).getLong("seq")
        // Seq must strictly increase: cursor 40 with a last seq of 55 passes, while an equal or
        // lower seq throws.
        check(upper > after)
        sql.execSQL("UPDATE workspace_catalog_state SET cursor=? WHERE branch=?", arrayOf<Any>(upper, branch))
        return upper
    }

    /** Hands the sent entries and the sales flag to the ledger's acknowledge step. */
    private fun markOutboxSent(sql: SupportSQLiteDatabase, sales: Boolean, pending: JSONArray) {
        WorkspaceLedger.acknowledge(sql, sales, pending)
    }

    /**
     * Points a local product's photo at the downloaded image file, then marks the remote photo row
     * with that digest as ready.
     */
    private suspend fun markPhotoReady(sql: SupportSQLiteDatabase, local: String, image: File, digest: String, remote: String) {
        val product = app.database.catalogDao().findProduct(local) ?: error("الصنف غير موجود")
        // The digest goes in a v query parameter, so a new image yields a different URI string.
        val photo = Uri.fromFile(image).buildUpon().appendQueryParameter("v", digest).build().toString()
        app.database.catalogDao().updateProduct(product.copy(imageUri = photo, updatedAtUtc = System.currentTimeMillis()))
        sql.execSQL("UPDATE workspace_photos SET ready=1 WHERE product=? AND digest=?", arrayOf<Any>(remote, digest))
    }

    /**
     * Without a body this sends a GET; with one, a JSON POST. The token is always sent as a bearer
     * credential.
     */
    private fun request(token: String, query: String, body: JSONObject?): JSONObject {
        val endpoint = URL("https://vendor.example/api/customer/terminal$query").openConnection() as HttpURLConnection
        try {
            endpoint.instanceFollowRedirects = false; endpoint.connectTimeout = 12_000; endpoint.readTimeout = 18_000
            endpoint.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                endpoint.requestMethod = "POST"; endpoint.doOutput = true
                endpoint.setRequestProperty("Content-Type", "application/json")
                endpoint.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = endpoint.responseCode
            // Uses the server's error field, read up to 4096 bytes; a blank or unreadable error
            // gives the default message.
            if (code !in 200..299) error(runCatching { endpoint.errorStream?.use { JSONObject(String(it.readBounded(4096), Charsets.UTF_8)).optString("error") } }.getOrNull()?.ifBlank { null } ?: "تعذر الاتصال بإدارة المنشأة. أعد المحاولة.")
            // Success bodies are read up to 1 MiB and must parse as a JSON object.
            return endpoint.inputStream.use { JSONObject(String(it.readBounded(1024 * 1024), Charsets.UTF_8)) }
        } finally { endpoint.disconnect() }
    }
}
