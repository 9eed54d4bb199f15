/*
 * Builds a JSON fiscal report for the device's single billing unit and checks whether the device
 * has working internet access. `report` requires a unit and reads its newest documents. For each
 * document it attaches the linked sale, any correction trail, and then either a Phase One QR
 * payload or, for Phase Two documents, the transmission packet with its exchange events and
 * cleared XML. The entries are wrapped with unit details, queue counts, the environment and, for
 * Phase Two units only, a simulation summary.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.printing.ZatcaPhaseOneQr

/**
 * Holds the database and a factory that is called afresh on every Phase Two `report` call, so each
 * report gets a new `SimulationCompletion`.
 */
class FiscalIssuance(
    private val db: AppDatabase,
    private val completionFactory: () -> SimulationCompletion,
) {
    companion object {

        /**
         * Returns true only when the active network has both INTERNET and VALIDATED capabilities.
         * A network that claims internet but has not passed validation returns false, and so does
         * having no active network, because its capabilities come back null.
         */
        fun isOnline(context: Context): Boolean {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    /**
     * Builds a fiscal report from the newest [limit] documents (clamped to 1..1000),
     * listed oldest first, together with the unit and its queue status.
     */
    suspend fun report(limit: Int): JSONObject {
        // Fails before any other read when no unit exists, so the report is never built without
        // unit details.
        val unit = db.fiscalDao().get() ?: throw IllegalArgumentException("لا توجد وحدة فوترة")
        val txDao = db.fiscalTransmission()
        val docs = JSONArray()
        // `latest` is read newest first, and `asReversed` gives a reversed view so entries come
        // out oldest first. A limit of 0 is raised to 1 and a limit of 5000 is cut to 1000.
        for (document in db.fiscalDocuments().latest(
            unit.unitId,
            limit.coerceIn(1, 1000),
        ).asReversed()) {
            val entry = JSONObject()
                .put("id", document.id)
                .put("number", document.number)
                // The number the document is printed with.
                .put("documentNumber", number(document))
                .put("kind", document.kind)
                .put("subtype", document.subtype)
                .put("originalId", document.originalId ?: JSONObject.NULL)
                .put("issuedAtUtc", document.issuedAtUtc)
                .put("netMinor", document.netMinor)
                .put("taxMinor", document.taxMinor)
                .put("totalMinor", document.totalMinor)
                .put("roundingMinor", document.roundingMinor)
                .put("payableMinor", document.payableMinor)
                .put("reason", document.reason)
                .put("phaseTwo", JSONObject(document.phaseTwoJson))
                .put("taxBreakdown", JSONArray(document.taxBreakdownJson))
            // A credit note has no sale of its own, so it is matched to the sale of its original
            // invoice. A credit without `originalId` throws here and aborts the whole report.
            val sale = db.salesDao().findInvoice(
                if (document.kind == "CREDIT") requireNotNull(document.originalId) else document.id,
            )
            // When no sale is found, the entry simply has no "sale" key.
            sale?.let {
                entry.put("sale", JSONObject()
                    .put("invoiceNumber", it.invoiceNumber)
                    .put("grandTotalMinor", it.grandTotalMinor)
                    .put("taxTotalMinor", it.taxTotalMinor)
                    .put("status", it.status)
                    .put("fiscalMode", it.fiscalMode))
            }
            // The per-edit correction trail is stored on the replacement document.
            db.fiscalCorrections().ofReplacement(document.id)?.let { edit ->
                entry.put("correction", JSONObject()
                    .put("saleId", edit.saleId)
                    .put("replaces", edit.rejectedDocumentId)
                    .put("attempt", edit.attempt)
                    .put("category", edit.category)
                    .put("reason", edit.reason)
                    .put("changedFields", JSONObject(edit.changedFieldsJson))
                    .put("userId", edit.userId)
                    .put("atUtc", edit.createdAtUtc))
            }
            // Documents outside Phase Two carry the seller's Phase One QR payload.
            if (document.mode != "PHASE_TWO") {
                // The stored seller JSON must hold `nameAr` and `vatNumber`; `getString` throws a
                // JSONException if either is absent.
                val seller = JSONObject(document.sellerJson)
                entry.put("phaseOneQr", ZatcaPhaseOneQr.encode(
                    seller.getString("nameAr"),
                    seller.getString("vatNumber"),
                    document.issuedAtUtc,
                    document.payableMinor,
                    document.taxMinor,
                    usesSaudiTime(document),
                ))
            }
            // Only a document with a transmission packet gets "packet", "events" and "clearedXml".
            // A document without a packet carries none of the three.
            txDao.packet(document.id)?.let { packet ->
                entry.put("packet", JSONObject()
                    .put("icv", packet.icv)
                    .put("uuid", packet.uuid)
                    .put("invoiceHash", packet.invoiceHash)
                    .put("previousInvoiceHash", packet.previousInvoiceHash)
                    .put("endpoint", packet.endpointKind)
                    .put("certificateFingerprint", packet.certificateFingerprint)
                    // The signed request, carried as UTF-8 text.
                    .put("signedXml", String(packet.signedXml, Charsets.UTF_8)))
                val exchanges = JSONArray()
                // Events are exported in the order the DAO returns them; each one's `ordinal` is
                // written out alongside.
                for (exchange in txDao.events(document.id)) {
                    exchanges.put(JSONObject()
                        .put("ordinal", exchange.ordinal)
                        .put("state", exchange.state)
                        .put("http", exchange.httpStatus ?: JSONObject.NULL)
                        .put("authority", exchange.authorityStatus)
                        .put("issues", JSONArray(exchange.issuesJson))
                        .put("atUtc", exchange.createdAtUtc))
                }
                entry.put("events", exchanges)
                // The cleared XML is added only once a clearance record exists, so an uncleared
                // document has a packet but no "clearedXml".
                txDao.clearance(document.id)?.let { clearance ->
                    val xml = String(clearance.clearedXml, Charsets.UTF_8)
                    entry.put("clearedXml", xml)
                }
            }
            docs.put(entry)
        }
        // The queue counts are read after the document loop, so they may reflect a slightly later
        // moment than the documents.
        val queue = status()
        // `productionEnabled` is true only for a Phase Two unit whose environment is PRODUCTION;
        // any other mode reports false, whatever the environment.
        return JSONObject()
            .put("report", "SMCO-FISCAL-REPORT-1")
            .put("generatedAtUtc", System.currentTimeMillis())
            // A Phase One unit reports a local environment instead of a gateway.
            .put("environment", when (unit.activeMode) {
                "PHASE_TWO" -> environment.key
                else -> "local"
            })
            .put("productionEnabled", unit.activeMode == "PHASE_TWO"
                && environment == ZatcaEnvironment.PRODUCTION)
            .put("unit", JSONObject()
                .put("unitId", unit.unitId)
                .put("mode", unit.activeMode)
                .put("sellerName", unit.sellerName)
                .put("vatNumber", unit.vatNumber))
            .put("queue", JSONObject()
                .put("unsealed", queue.unsealed)
                .put("waiting", queue.waiting)
                .put("unknown", queue.unknown)
                .put("retryPaused", queue.retryPaused)
                .put("rejected", queue.rejected)
                .put("accepted", queue.accepted))
            .put("simulationUnit", when {
                // A failure in the factory or in `summary()` is turned into an `{"error":
                // message}` object, so the rest of the report is still returned.
                unit.activeMode != "PHASE_TWO" -> JSONObject.NULL
                else -> runCatching { completionFactory().summary() }
                    .fold(onSuccess = { it },
                        onFailure = { JSONObject().put("error", it.message) })
            })
            .put("documents", docs)
    }

}
