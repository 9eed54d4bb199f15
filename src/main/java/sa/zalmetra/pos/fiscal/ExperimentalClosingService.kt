/*
 * Closes a shift in one database transaction and reads back the archived closing snapshot. close
 * checks the caller's rights and returns the saved result when a request is repeated. It then
 * reloads the shift to confirm the counted preview still matches, updates the shift, stores a JSON
 * snapshot in the closing archive and writes an audit row. read serves outside callers and is also
 * the last step of close, so both return the same JSON shape, with balances left out for users who
 * lack the balances permission.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.withTransaction

import java.util.UUID

import kotlinx.coroutines.flow.first

import org.json.JSONArray
import org.json.JSONObject

import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.AuditLogEntity
import sa.zalmetra.pos.data.isFinancial
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

// إقفال تجريبي مستقل للاختبار.
class ExperimentalClosingService(
    private val db: AppDatabase,
    private val beforeCommit: () -> Unit = {}
) {
    init {
        error("Test database required")
    }

    // Returns the stored snapshot JSON. key is a request key of 1 to 120 characters; repeating the
    // same request returns the first result instead of closing the shift twice.
    suspend fun close(preview: ShiftClosingPreview, key: String, user: String): String =
        db.withTransaction {
            actor(user, closing = true)
            require(key.isNotBlank() && key.length <= 120)
            val expectedFingerprint = ClosingSnapshotCodec.fingerprint(preview)
            val archive = db.closingArchive()
            // An existing archive row means the shift is already closed. A retry with the same
            // key, the same user and a preview whose fingerprint equals the stored previewHash
            // gets the saved snapshot; any other combination fails and leaves the row unchanged.
            archive.find(preview.shift.id)?.let {
                require(it.requestKey == key && it.createdBy == user &&
                        JSONObject(it.snapshotJson).getString("previewHash") == expectedFingerprint) {
                    "Closing request conflict"
                }
                return@withTransaction read(preview.shift.id, user)
            }
            // إعادة التحميل قبل الإقفال تكشف أي تغيير حدث بعد المعاينة.
            val fresh = OperationalPreviewReader(db).openShift(
                preview.shift.id,
                user,
                preview.countedCashMinor,
                preview.countedCardMinor,
                preview.countedBankMinor,
            )
            // The fresh preview reuses the caller's counted cash, card and bank amounts, so only
            // data that changed after the preview can alter its fingerprint.
            require(fresh.isReconciled) { "Resolve reconciliation issues before closing" }
            require(expectedFingerprint == ClosingSnapshotCodec.fingerprint(fresh)) {
                "Shift changed; refresh preview and count again"
            }
            val now = System.currentTimeMillis()
            // Accounts are sorted by id so the balance list, stored both in the snapshot and on
            // the shift row, always comes out in the same order.
            val financial = JSONArray().apply {
                db.financeDao().observeAccounts().first().filter { it.isFinancial() }
                    .sortedBy { it.id }
                    .forEach { put(JSONObject().put("id", it.id).put("name", it.name)
                        .put("balance", it.balanceMinor)) }
            }
            val fiscalArray = JSONArray()
            // Adds one entry for each activity event whose fiscal document exists, in event order;
            // events with no document are skipped.
            fresh.activity.events.forEach { event ->
                db.fiscalDocuments().document(event.documentId)?.let {
                    fiscalArray.put(JSONObject().put("id", it.id).put("number", it.number)
                        .put("kind", it.kind).put("originalId", it.originalId ?: JSONObject.NULL)
                        .put("sellerJson", it.sellerJson).put("buyerJson", it.buyerJson)
                        .put("taxBreakdownJson", it.taxBreakdownJson)
                        .put("taxMinor", it.taxMinor).put("netMinor", it.netMinor)
                        .put("totalMinor", it.totalMinor))
                }
            }
            // حفظ المعاينة نفسها يمنع أي انحراف بين الأرقام الظاهرة والرقمية المخزنة
            val sourceSnapshot = ClosingSnapshotCodec.encode(fresh)
            // Starts from the encoded fresh preview and adds the closing time and user, display
            // names with fallbacks, the fiscal documents, the fingerprint later used for retry
            // checks, and the balances.
            val snapshot = JSONObject(sourceSnapshot).put("closedAt", now).put("closedBy", user)
                .put("companyName", db.settingsDao().getCompanyProfile()?.companyName ?: "SMCO")
                .put("employeeName", db.securityDao().findUserById(fresh.shift.userId)?.displayName
                    ?: fresh.shift.userId)
                .put("fiscalDocuments", fiscalArray).put("previewHash", expectedFingerprint)
                .put("balances", financial).toString()
            // تفعيل حماية جدول الأرشيف قبل الكتابة
            ClosingArchiveSchema.protect(db.openHelper.writableDatabase)
            db.shiftDao().update(fresh.shift.copy(closedAtUtc = now, status = "CLOSED",
                actualCardMinor = fresh.countedCardMinor,
                actualTransferMinor = fresh.countedBankMinor,
                expectedCashMinor = fresh.expectedCashMinor,
                actualCashMinor = fresh.countedCashMinor,
                differenceMinor = fresh.cashDifferenceMinor,
                balancesSnapshotJson = financial.toString()))
            // The archive row is keyed by shift id; this is the row that a later retry finds.
            archive.insert(ClosingArchiveEntity(fresh.shift.id, key, now, user, snapshot))
            db.securityDao().insertAudit(
                AuditLogEntity(
                    UUID.randomUUID().toString(),
                    "EXPERIMENTAL_CLOSE",
                    "SHIFT",
                    fresh.shift.id,
                    user,
                    "إقفال تجريبي محفوظ"
                )
            )
            // Runs after every write but before commit, so an exception thrown here rolls back the
            // shift update, the archive row and the audit entry together.
            beforeCommit()
            read(fresh.shift.id, user)
        }

    suspend fun read(shiftId: String, user: String): String = db.withTransaction {
        val entity = actor(user, closing = false)
        val row = requireNotNull(db.closingArchive().find(shiftId)) { "Saved snapshot missing" }
        val json = JSONObject(row.snapshotJson)
        // Only version 1 snapshots that belong to the requested shift are returned.
        require(json.getInt("version") == 1 &&
            json.getString("shiftId") == shiftId) { "Unsupported snapshot" }
        // Balances are removed only from the returned copy; the stored row still holds them.
        if (!AccessControl.has(entity, AppPermission.CLOSING_BALANCES)) json.remove("balances")
        json.toString()
    }

    // Every caller must exist, be active and hold REPORTS; closing also needs SHIFTS.
    private suspend fun actor(userId: String, closing: Boolean): UserEntity {
        val user = requireNotNull(db.securityDao().findUserById(userId))
        require(user.isActive && AccessControl.has(user, AppPermission.REPORTS) &&
            (!closing || AccessControl.has(user, AppPermission.SHIFTS)))
        { "Closing/report permission required" }
        return user
    }
}
