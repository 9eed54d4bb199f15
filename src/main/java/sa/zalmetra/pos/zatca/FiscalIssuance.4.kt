/*
 * Issues a replacement fiscal document for one the tax authority rejected, and checks network
 * connectivity. correctRejected holds a single mutex while it runs its checks: the caller must be
 * an active admin, the category must be replaceable, a reason must be given, the mode must be
 * phase two, the last event must be a rejection, the unit must match and no credit notes may
 * exist. It then writes the replacement inside one Room transaction. If a correction already
 * exists, it returns the earlier replacement instead. Dispatch is scheduled only after the lock is
 * released.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.fiscal.FiscalDocumentEntity

class FiscalIssuance(
    private val db: AppDatabase,
) {
    /**
     * Serializes corrections in this instance, so two calls for one document cannot both pass the
     * already-corrected check and write two replacements.
     */
    private val chain = Mutex()


    suspend fun correctRejected(
        documentId: String,
        category: String,
        reason: String,
        userId: String,
        now: Long = System.currentTimeMillis(),
    ): FiscalDocumentEntity {
        val created = withContext(Dispatchers.IO) {
            chain.withLock {
                val user = db.securityDao().findUserById(userId)
                // A missing user fails too, because null?.isActive is not true.
                require(user?.isActive == true && user.role == "ADMIN") {
                    "تصحيح المستند المرفوض لمدير النظام فقط"
                }
                // This early return makes repeated calls idempotent, and scheduleDispatch still
                // runs afterwards.
                db.fiscalCorrections().ofRejected(documentId)?.let {
                    // Already corrected: hand back the existing replacement.
                    return@withContext requireNotNull(db.fiscalDocuments().document(it.replacementDocumentId))
                }
                require(category in REPLACEABLE) {
                    // The message explains the other path for seller-data or amount/buyer errors,
                    // with a generic message for any other category.
                    when (category) {
                        "SELLER_DATA" -> "تعديل بيانات المنشأة أو عنوانها بعد ربط الوحدة غير متاح حاليًا؛ راجع الدعم قبل أي تصحيح"
                        "AMOUNTS_OR_BUYER" ->
                            "خطأ البنود أو المبالغ أو بيانات المشتري لا يُصحَّح بمستند بديل؛ نفّذ مرتجعًا ثم بيعًا جديدًا صحيحًا"
                        else -> "حدد سبب الرفض أولًا؛ إن لم يكن خللًا تقنيًا أُصلح فراجع الدعم أو الهيئة قبل أي تصحيح"
                    }
                }
                val reasonText = reason.trim()
                // The length is checked after trimming, so "  fixed " trims to 5 characters and
                // passes.
                require(reasonText.length in 5..300) {
                    "اكتب ما راجعته من سبب الرفض وما تم إصلاحه"
                }
                // A missing config and a config in a mode other than PHASE_TWO throw the same
                // exception.
                val config = db.fiscalDao().get()?.takeIf { it.activeMode == "PHASE_TWO" }
                    ?: throw IllegalArgumentException("التصحيح للمرحلة الثانية فقط")
                requireUnitUsable(config, now)
                val rejected = db.fiscalDocuments().document(documentId)
                    ?: throw IllegalArgumentException("المستند غير موجود")
                val last = db.fiscalTransmission().lastEvent(documentId)
                // Only the latest event counts; a document with no events is refused.
                require(last?.state == "REJECTED") {
                    "لا يُصحَّح إلا مستند رفضته الهيئة؛ النتيجة المجهولة طريقها المراجعة"
                }
                require(
                    rejected.unitId == config.unitId ||
                        db.fiscalUnitTransitions().isRetired(rejected.unitId)
                ) { "المستند يخص وحدة أخرى" }
                // When documentId is itself a replacement, rootId points to the original, so every
                // correction in a chain shares one root.
                val nested = db.fiscalCorrections().ofReplacement(documentId)
                val rootId = nested?.rootDocumentId ?: documentId
                val root = requireNotNull(db.fiscalDocuments().document(rootId))
                // Credit notes are looked up only when the root is an invoice.
                require(
                    root.kind != "INVOICE" ||
                        db.fiscalDocuments().credits(rootId).isEmpty()
                ) {
                    "صدر إشعار دائن مرتبط بهذه الفاتورة؛ لا يُصدر بديل لها. راجع الدعم أو الهيئة لمعالجتها"
                }
                val sellerJson = seller(config).json()
                val change = JSONObject()
                // The change is empty unless the current seller JSON differs from the rejected
                // document's snapshot.
                if (sellerJson != rejected.sellerJson) {
                    change.put(
                        "seller",
                        JSONObject()
                            .put("before", JSONObject(rejected.sellerJson))
                            .put("after", JSONObject(sellerJson)),
                    )
                }
                // The issues default to "[]" when the document has no event.
                val issuesJson = db.fiscalTransmission().lastEvent(documentId)?.issuesJson ?: "[]"
                // All replacement writes commit or roll back together.
                db.withTransaction {
                    replacement(
                        config, rejected, nested = nested, sellerJson = sellerJson,
                        userId = userId, now = now, root = root, rootId = rootId,
                        documentId = documentId, category = category,
                        reason = reasonText, issuesJson = issuesJson,
                        change = change,
                    )
                }
            }
        }
        // Runs outside the lock, after the transaction has committed.
        scheduleDispatch()
        return created
    }

    companion object {
        // Online only when the active network offers validated internet access.
        fun isOnline(context: Context): Boolean {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            // No active network or no capabilities counts as offline.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }

    }
}
