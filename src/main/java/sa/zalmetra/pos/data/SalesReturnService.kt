/*
 * Exposes sales returns from the Room database as a live list and reads a sale's returnable state
 * for a user holding the refund permission. Access settlement, unit checks, seller lookup and
 * account posting are supplied by the caller as suspend functions. The helpers turn a return
 * request into canonical text and a hash.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.fiscal.FiscalParty
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

class SalesReturnService(
    private val db: AppDatabase,
    private val settleAccess: suspend () -> Unit,
    private val unitGuard: suspend (FiscalConfigEntity) -> Unit,
    private val seller: suspend (FiscalConfigEntity) -> FiscalParty,
    private val postAccount: suspend (FinancialAccountEntity, Long, String, String, String) -> Unit
) {
    val rows: Flow<List<SalesReturnEntity>> = db.salesReturns().observe()
    private fun sum(values: Iterable<Long>) = PurchaseReturnMath.sum(values)
    // Loads the user and requires an active account with the refund permission.
    private suspend fun actor(user: String): UserEntity {
        // An unknown user id makes requireNotNull throw IllegalArgumentException.
        val entity = requireNotNull(db.securityDao().findUserById(user))
        require(entity.isActive && AccessControl.has(entity, AppPermission.REFUND)) { "لا تملك صلاحية المرتجعات" }
        return entity
    }
    /**
     * Text is encoded as UTF-8, and each digest byte becomes two lowercase hex digits, giving 64
     * characters.
     */
    private fun hash(text: String): String { val value = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray()); return value.joinToString("") { "%02x".format(Locale.ROOT, it) } }
    /**
     * Lines are sorted by sourceKey, so requests listing B then A produce the same text as A then
     * B. An absent manual price is written as JSON null.
     */
    private fun intent(invoice: String, requests: List<ReturnLineRequest>, reason: String, user: String, review: String): String =
        JSONObject().put("invoice", invoice).put("reason", reason.trim()).put("user", user).put("review", review)
            .put("lines", JSONArray(requests.sortedBy { it.sourceKey }.map { JSONObject()
                .put("id", it.sourceKey).put("q", it.quantityMilli).put("price", it.manualUnitGrossMinor ?: JSONObject.NULL) }))
            .toString()
    /**
     * actor runs first inside the transaction, so a denied user fails before any invoice data is
     * read.
     */
    suspend fun details(invoiceId: String, user: String): ReturnableSale = db.withTransaction { load(invoiceId, actor(user)) }
}
