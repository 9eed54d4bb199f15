/*
 * Derives the issue time and document number for a fiscal document from its stored phase-two JSON,
 * using the entity's own fields when the JSON fails to parse or the key is blank. It also offers a
 * connectivity check and the rejection codes eligible for automatic replacement. Each helper
 * parses the JSON afresh, so they share no state and call order does not matter.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONException
import org.json.JSONObject
import sa.zalmetra.pos.fiscal.FiscalDocumentEntity

class FiscalIssuance(
    private val env: EnvironmentConfig,
    private val api: ZatcaApiClient,
    private val dao: FiscalDocumentDao,
) {

    /** The stored issue date combined with the Riyadh time of day of issuedAtUtc; falls back to issuedAtUtc. */
    private fun printedAt(doc: FiscalDocumentEntity): Long {
        // Malformed JSON and a missing key (optString gives "") both reach the fallback.
        val date = runCatching { JSONObject(doc.phaseTwoJson).optString("issueDate") }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: return doc.issuedAtUtc
        val ksa = ZoneId.of("Asia/Riyadh")
        // Only the Riyadh time of day is kept, so 21:30 UTC becomes 00:30.
        val time = Instant.ofEpochMilli(doc.issuedAtUtc).atZone(ksa).toLocalTime()
        // The date must be ISO yyyy-MM-dd; this parse sits outside runCatching, so other formats
        // throw.
        return LocalDate.parse(date).atTime(time).atZone(ksa).toInstant().toEpochMilli()
    }

    /** The documentNumber stored in the phase-two JSON; falls back to the local counter. */
    internal fun number(doc: FiscalDocumentEntity): String =
        runCatching { JSONObject(doc.phaseTwoJson).optString("documentNumber") }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: doc.number.toString()

    /** True when the phase-two JSON pins the issue time zone to Riyadh. */
    @Throws(JSONException::class)
    private fun usesSaudiTime(doc: FiscalDocumentEntity): Boolean =
        JSONObject(doc.phaseTwoJson).optString("issueTimeZone") == "Asia/Riyadh"

    companion object {
        /** Rejection codes for which a document may be replaced automatically. */
        val REPLACEABLE = setOf(
            "INV-005", "INV-009", "INV-010", "INV-013", "INV-014",
            "BR-KSA-71", "BR-KSA-80",
        )

        /** A connected network that cannot actually reach the internet is not online. */
        fun isOnline(context: Context): Boolean {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            // A null activeNetwork yields null capabilities and so offline.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }
}
