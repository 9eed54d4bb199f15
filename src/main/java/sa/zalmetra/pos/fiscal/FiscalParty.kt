/*
 * Holds one party of a fiscal document, renders it as flat JSON and checks it; validate throws
 * IllegalArgumentException at the first failed require.
 */
package sa.zalmetra.pos.fiscal

import org.json.JSONObject

data class FiscalParty(
    val nameAr: String,
    val nameEn: String = "",
    val vatNumber: String = "",
    val street: String = "",
    val building: String = "",
    val district: String = "",
    val city: String = "",
    val postalCode: String = "",
    val country: String = "SA",
    val identifierScheme: String = "",
    val identifier: String = ""
) {
    /**
     * Value order must match the name list in json(), which pairs names and values by position.
     */
    fun fields() = listOf(
        nameAr, nameEn, vatNumber, street, building, district, city, postalCode,
        country, identifierScheme, identifier
    )

    fun json(): String {
        val names = listOf(
            "nameAr", "nameEn", "vatNumber", "street", "building", "district",
            "city", "postalCode", "country", "identifierScheme", "identifier"
        )
        return JSONObject().apply { names.zip(fields()).forEach { (name, value) -> put(name, value) } }.toString()
    }

    fun validate(full: Boolean, seller: Boolean = false) {
        if (seller) FiscalSellerName.requireFitsQr(nameAr)
        // Every field, including defaulted ones, is capped at 300 characters.
        require(fields().all { it.length <= 300 })
        require(nameAr.isNotBlank())
        require(country == "SA") { "International/export cases require a later validation profile" }
        // The VAT number must be 15 digits that start and end with 3, e.g. 300000000000003; it is
        // always checked for a seller, and for others only when not blank.
        if (seller || vatNumber.isNotBlank()) require(vatNumber.matches(Regex("3[0-9]{13}3")))
        if (full) {
            require(street.isNotBlank() && district.isNotBlank() && city.isNotBlank())
            // A full address needs a 4-digit building number and a 5-digit postal code, e.g. 1234
            // and 12345.
            require(building.matches(Regex("[0-9]{4}")) && postalCode.matches(Regex("[0-9]{5}")))
        }
        if (seller) require(identifierScheme == "CRN" && identifier.isNotBlank()) {
            "This development profile supports a CRN seller identifier"
        }
    }
}
