/*
 * Builds the follow-up index snapshot as JSON from the local database. Each section is filled only
 * when the principal holds the matching permission, and is left empty otherwise. Products, open
 * shifts, employees and the phase-two fiscal status are gathered in turn and added to the company
 * header with a new snapshot id.
 */
package sa.zalmetra.pos.followup

import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.domain.expectedCash

internal suspend fun buildFollowupIndex(db: AppDatabase, user: FollowupPrincipal, company: String, at: Long, periods: JSONArray): JSONObject {
    FollowupReports.actor(db, user)
    val products = if (user.has("products.view")) {
        // Cost is selected only with reports.profit. Every stock row is tagged with the company as
        // its warehouse id, which matches the single warehouse entry added below.
        FollowupReports.rows(db, "SELECT id,nameAr AS name,barcode,productNumber AS code,currentQuantityMilli AS quantityMilli,'' AS unit,salePriceMinor AS saleMinor" + (if (user.has("reports.profit")) ",costMinor" else "") + " FROM products WHERE isDeleted=0 AND isActive=1 ORDER BY nameAr").map {
            it.put("warehouseId", company)
        }
    } else emptyList()
    // One extra row is fetched so that more than 200 open shifts fail instead of being cut off silently
    val shifts = if (user.has("reports.view")) FollowupReports.rows(db, "SELECT s.id,s.number,u.displayName AS employee,s.openedAtUtc FROM cash_shifts s LEFT JOIN users u ON u.id=s.userId WHERE s.status='OPEN' LIMIT 201").also { require(it.size <= 200) }.map {
        // The shift id is still present here for the expected-cash lookup and is removed only
        // afterwards. A shift that no longer resolves makes requireNotNull throw.
        if (user.has("shifts.expectedAmounts")) it.put("expectedCash", FollowupReports.money(requireNotNull(db.shiftDao().findById(it.getString("id"))).expectedCash)) else it
    }.map { it.remove("id");it } else emptyList()
    val employees = if (user.has("reports.view")) FollowupReports.rows(db, "SELECT id,displayName AS name FROM users").map { it.put("id", FollowupReports.remoteId(it.getString("id"))) } else emptyList()
    // Fiscal counts exist only when a registry is in PHASE_TWO mode; otherwise the field is JSON
    // null. Each issued, non-correction document of the current unit takes the newest event state
    // of its latest replacement, or of itself when it has no correction.
    val fiscal = if (user.has("reports.view")) db.fiscalDao().get()?.takeIf { it.activeMode == "PHASE_TWO" }?.let { registry ->
        val rows = FollowupReports.rows(db, "SELECT state,COUNT(*) AS count FROM (SELECT (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=COALESCE((SELECT c.replacementDocumentId FROM fiscal_corrections c WHERE c.rootDocumentId=d.id ORDER BY c.attempt DESC LIMIT 1),d.id) ORDER BY e.ordinal DESC LIMIT 1) AS state FROM fiscal_documents d WHERE d.lifecycle='ISSUED' AND d.operationKey NOT LIKE 'CORRECT:%' AND d.mode='PHASE_TWO' AND d.unitId=?) GROUP BY state", arrayOf(registry.unitId))
        // Documents without any transmission event count as unsigned; packaged and retry-authorized ones as waiting
        val groups = rows.groupBy { (if (it.isNull("state")) "UNSIGNED" else it.getString("state")).let { s -> if (s in setOf("PACKAGED", "RETRY_AUTHORIZED")) "WAITING" else s } }
        // Summing per key is needed because two source states merge into WAITING. Example:
        // PACKAGED 2, RETRY_AUTHORIZED 1, no event 3 and CLEARED 4 give waiting 6 and accepted 4.
        val counts = groups.mapValues { entry -> FollowupReports.sum(entry.value.map { it.getLong("count") }) }
        // Waiting takes every state not listed as accepted, rejected or unknown, so unsigned
        // documents also land there.
        JSONObject().put("accepted", FollowupReports.sum(counts.filterKeys { it in setOf("REPORTED", "CLEARED") }.values)).put("waiting", FollowupReports.sum(counts.filterKeys { it !in setOf("REPORTED", "CLEARED", "REJECTED", "UNKNOWN") }.values)).put("unknown", counts["UNKNOWN"] ?: 0L).put("rejected", counts["REJECTED"] ?: 0L).put("documents", JSONArray()).put("notice", "حالات الوحدة الضريبية الحالية. راجع أرشيف الأجهزة السابقة من شاشة الفوترة في الكاشير.")
    } else null
    // The snapshot id is a random UUID without dashes, which is 32 hex characters.
    return FollowupReports.header(company).put("snapshotId", UUID.randomUUID().toString().replace("-", "")).put("generatedAt", Instant.ofEpochMilli(at).toString()).put("periods", periods).put("warehouses", if (products.isNotEmpty()) JSONArray().put(JSONObject().put("id", company).put("name", "مخزون المنشأة")) else JSONArray()).put("stock", JSONArray(products)).put("shifts", JSONArray(shifts)).put("branches", JSONArray()).put("terminals", JSONArray()).put("employees", JSONArray(employees)).put("fiscal", fiscal ?: JSONObject.NULL)
}
