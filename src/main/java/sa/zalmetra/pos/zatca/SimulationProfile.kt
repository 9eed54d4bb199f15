/*
 * Holds the seller and unit details used for simulation onboarding, checks them with validate, and
 * round-trips them through a JSON object whose keys json writes and parse reads back.
 */
package sa.zalmetra.pos.zatca

import java.util.UUID

import org.json.JSONObject

import sa.zalmetra.pos.fiscal.FiscalSellerName

data class SimulationProfile(
    val unitId: String, val commonName: String, val legalName: String, val vat: String,
    val branch: String, val location: String, val industry: String, val invoiceType: String = "1100"
) {
    val serial get() = "1-SMCO|2-POS|3-$unitId"
    fun validate() {
        FiscalSellerName.requireFitsQr(legalName)
        // Only the canonical lowercase UUID text passes, because parsing and reformatting must
        // give back the same string, so uppercase input fails.
        val uuidOk = runCatching { UUID.fromString(unitId).toString() == unitId }.getOrDefault(false)
        require(uuidOk) { "معرف الوحدة غير صالح" }
        // Fifteen digits that start and end with 3, for example 300000000000003.
        require(Regex("""3[0-9]{13}3""").matches(vat)) { "الرقم الضريبي 15 رقمًا يبدأ وينتهي بـ3" }
        require(listOf(commonName, legalName, branch, location, industry).all {
            it.isNotBlank() && it.length <= 200 && it.none(Char::isISOControl)
        }) { "أكمل اسم الوحدة والمنشأة والفرع والعنوان والنشاط" }
        // Index 10 is the eleventh digit; when it is 1, the branch field must be exactly ten
        // digits.
        if (vat[10] == '1') {
            require(Regex("""[0-9]{10}""").matches(branch)) {
                "للمجموعة الضريبية، أدخل TIN عضو المجموعة من10أرقام بدل اسم الفرع"
            }
        }
        require(invoiceType in setOf("0100", "1000", "1100")) { "حدد أنواع الفواتير المدعومة" }
    }
    fun json(): JSONObject = JSONObject().put("unit", unitId).put("common", commonName).put("name", legalName).put("vat", vat)
        .put("branch", branch).put("location", location).put("industry", industry).put("type", invoiceType)
    companion object {
        // getString throws on any missing key, including type, so the default invoice type never
        // applies here.
        fun parse(j: JSONObject) = SimulationProfile(j.getString("unit"), j.getString("common"), j.getString("name"),
            j.getString("vat"), j.getString("branch"), j.getString("location"), j.getString("industry"), j.getString("type"))
    }
}
