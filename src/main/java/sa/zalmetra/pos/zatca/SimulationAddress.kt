/*
 * Holds the seller's national address and commercial registration for a fiscal unit, checks it
 * with validate, and round-trips it through the JSON object that the completion record keeps.
 */
package sa.zalmetra.pos.zatca

import org.json.JSONObject

data class SimulationAddress(
    val street: String, val district: String, val city: String,
    val building: String, val postal: String, val registration: String,
) {
    fun validate() {
        require(listOf(street, district, city).all { it.isNotBlank() && it.length <= 200 && it.none(Char::isISOControl) }) {
            "أكمل الشارع والحي والمدينة"
        }
        require(Regex("[0-9]{4}").matches(building)) { "رقم المبنى 4 أرقام" }
        require(Regex("[0-9]{5}").matches(postal)) { "الرمز البريدي 5 أرقام" }
        require(Regex("[0-9]{10}").matches(registration)) { "السجل التجاري 10 أرقام" }
    }

    fun json(): JSONObject = JSONObject().put("street", street).put("district", district).put("city", city)
        .put("building", building).put("postal", postal).put("registration", registration)

    companion object {
        fun parse(j: JSONObject) = SimulationAddress(j.getString("street"), j.getString("district"), j.getString("city"),
            j.getString("building"), j.getString("postal"), j.getString("registration"))
    }
}
