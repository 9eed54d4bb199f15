/*
 * Maps an invoice submission's HTTP status and JSON body to a ZatcaOutcome state. Transient
 * statuses give RETRY, 401/403 give CREDENTIAL_REVIEW and reported validation errors give
 * REJECTED. A success body must pass strict checks before it counts, and any other result ends in
 * REVIEW.
 */
package sa.zalmetra.pos.zatca

import java.util.Base64

import kotlin.text.Charsets

import org.json.JSONObject

object ZatcaResponses {
    fun parse(
        expected: ZatcaExpected,
        code: Int,
        body: String,
        retryAfterMs: Long = 0,
        envelopeReader: (String) -> ZatcaXml.Envelope
    ): ZatcaOutcome {
        // Retry delay is capped at one day
        if (code == 429 || code in 500..599 || code == 408) {
            return ZatcaOutcome("RETRY", code, body, retryAfterMs = retryAfterMs.coerceIn(0, 86_400_000L))
        }
        if (code in setOf(401, 403)) return ZatcaOutcome("CREDENTIAL_REVIEW", code, body)
        if (code in setOf(200, 202, 400, 422)) {
            // runCatching turns a non-JSON body or a missing validationResults into null, so the
            // rejection check is skipped instead of throwing.
            val validation = runCatching { JSONObject(body).getJSONObject("validationResults") }.getOrNull()
            // Rejection needs ERROR status plus at least one error message; ERROR with an empty
            // list falls through, giving REVIEW for 400/422.
            if (validation != null && validation.optString("status") == "ERROR" && (validation.optJSONArray("errorMessages")?.length() ?: 0) > 0) {
                return ZatcaOutcome("REJECTED", code, body)
            }
        }
        if (code !in setOf(200, 202)) return ZatcaOutcome("REVIEW", code, body)
        return try {
            val json = JSONObject(body)
            val validation = json.getJSONObject("validationResults")
            // Each failed require or JSON lookup throws, and the catch below turns it into REVIEW.
            require(validation.getJSONArray("errorMessages").length() == 0)
            require(validation.getString("status") in setOf("PASS", "WARNING"))
            // The value is unused, but the lookup throws if warningMessages is absent.
            validation.getJSONArray("warningMessages")
            if (expected.standard) {
                require(json.getString("clearanceStatus") == "CLEARED")
                val cleared = String(Base64.getDecoder().decode(json.getString("clearedInvoice")), Charsets.UTF_8)
                val echoed = envelopeReader(cleared)
                // The decoded cleared invoice must echo the submitted uuid, hash and icv and be
                // standard.
                require(echoed.uuid == expected.uuid && echoed.hash == expected.hash && echoed.icv == expected.icv && echoed.standard)
                ZatcaOutcome("CLEARED", code, body, cleared)
            } else {
                require(json.getString("reportingStatus") == "REPORTED")
                ZatcaOutcome("REPORTED", code, body)
            }
        } catch (e: Exception) {
            // Catching Exception folds JSON, Base64 and require failures into REVIEW.
            ZatcaOutcome("REVIEW", code, body)
        }
    }
}
