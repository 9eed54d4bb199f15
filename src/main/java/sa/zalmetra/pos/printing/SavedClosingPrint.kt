/*
 * Renders an archived shift-closing snapshot as receipt rows for a permitted user. The JSON
 * snapshot is checked for version and shift, then read in a fixed order. The order is the header,
 * the sales totals, expected and counted amounts for each payment method, any fiscal documents,
 * the events, and optionally the balances. Missing required keys make the org.json getters throw,
 * so nothing is returned.
 */
package sa.zalmetra.pos.printing

import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

class SavedClosingPrint(private val db: AppDatabase) {
    suspend fun rows(shiftId: String, user: String, reprint: Boolean): List<ReceiptRow> {
        val actor = requireNotNull(db.securityDao().findUserById(user))
        // The user must be active and hold REPORTS; a reprint also needs REPRINT, otherwise
        // IllegalArgumentException.
        require(actor.isActive && AccessControl.has(actor, AppPermission.REPORTS) && (!reprint || AccessControl.has(actor, AppPermission.REPRINT)))
        val json = JSONObject(requireNotNull(db.closingArchive().find(shiftId)).snapshotJson)
        // Rejects snapshots of any other format version or belonging to a different shift.
        require(json.getInt("version") == 1 && json.getString("shiftId") == shiftId)
        // Every amount is stored as a long in minor units and wrapped in Money for formatting.
        fun money(k: String) = Money(json.getLong(k))
        val rows = mutableListOf(
            ReceiptRow("تقرير إقفال محفوظ — ليس فاتورة ضريبية", 24f, true),
        )
        if (reprint) rows += ReceiptRow("إعادة طباعة", 20f, true)
        rows += ReceiptRow(json.optString("companyName", "SMCO"), 26f, true)
        rows += ReceiptRow("المناوبة: ${json.getString("number")}")
        // Falls back to the required "operator" value when no employee name was saved.
        rows += ReceiptRow("الموظف: ${json.optString("employeeName", json.getString("operator"))}")
        listOf("net" to "صافي المبيعات دون الضريبة", "vat" to "ضريبة المبيعات", "gross" to "الإجمالي شامل الضريبة", "rounding" to "تعديل التقريب", "creditAtSale" to "الآجل وقت البيع وليس رصيد الذمم")
            .forEach { (k, l) -> rows += ReceiptRow("$l: ${money(k).format()}") }
        // Keys are composed per method, for example "expectedCash" and "countedCash", so both must
        // exist for all three methods.
        listOf("Cash" to "النقد", "Card" to "الشبكة", "Bank" to "التحويل").forEach { (m, l) ->
            rows += ReceiptRow("$l المتوقع: ${money("expected$m").format()}")
            rows += ReceiptRow("$l المعدود: ${money("counted$m").format()}")
        }
        // Fiscal documents are optional; when the array is absent, this section is skipped.
        json.optJSONArray("fiscalDocuments")?.let { a -> repeat(a.length()) { i -> val d = a.getJSONObject(i)
            rows += ReceiptRow("${d.getString("kind")} #${d.getLong("number")} • ${d.getString("id")}", 18f)
            // The original-document reference is printed only for entries whose originalId is not
            // JSON null.
            if (!d.isNull("originalId")) rows += ReceiptRow("مرجع الأصل: ${d.getString("originalId")}", 18f)
            // Seller details are stored as a nested JSON string and parsed again here.
            val s = JSONObject(d.getString("sellerJson"))
            rows += ReceiptRow("${s.getString("nameAr")} • ${s.getString("vatNumber")}", 18f)
            rows += ReceiptRow("ضريبة المستند: ${Money(d.getLong("taxMinor")).format()}", 18f)
        } }
        // Unlike fiscal documents, the events array is required and its absence throws.
        json.getJSONArray("events").let { a -> repeat(a.length()) { i -> val e = a.getJSONObject(i); rows += ReceiptRow("${e.getString("kind")} ${e.getString("number")} • ضريبة ${Money(e.getLong("vat")).format()}", 18f) } }
        // Balances are only listed for users allowed to see closing balances.
        if (AccessControl.has(actor, AppPermission.CLOSING_BALANCES)) json.optJSONArray("balances")?.let { a -> repeat(a.length()) { i -> rows += ReceiptRow("${a.getJSONObject(i).getString("name")}: ${Money(a.getJSONObject(i).getLong("balance")).format()}") } }
        return rows
    }
}
