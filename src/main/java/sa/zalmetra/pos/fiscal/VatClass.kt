/*
 * Holds a VAT category with its rate in basis points and an exemption reason code and text;
 * validate throws IllegalArgumentException unless these fields match that category's rule.
 */
package sa.zalmetra.pos.fiscal

data class VatClass(val category: VatCategory, val rateBasisPoints: Int?, val reasonCode: String = "", val reason: String = "") {
    fun validate() { when (category) {
        // Only 1500 basis points, that is 15%, passes, and both reason fields must stay empty.
        VatCategory.S -> require(rateBasisPoints == 1500 && reasonCode.isEmpty() && reason.isEmpty()) { "Only the current standard rate is supported by this development core" }
        VatCategory.Z -> require(rateBasisPoints == 0 && reasonCode in setOf("VATEX-SA-32","VATEX-SA-33","VATEX-SA-34-1","VATEX-SA-34-2","VATEX-SA-34-3","VATEX-SA-34-4","VATEX-SA-34-5","VATEX-SA-35","VATEX-SA-36","VATEX-SA-EDU","VATEX-SA-HEA","VATEX-SA-MLTRY") && reason.isNotBlank()) { "Explicit zero-rate classification and reason required" }
        VatCategory.E -> require(rateBasisPoints == 0 && reasonCode in setOf("VATEX-SA-29","VATEX-SA-29-7","VATEX-SA-30") && reason.isNotBlank()) { "Explicit exempt classification and reason required" }
        // The rate must be null, not 0, so an O entry carrying rate 0 fails here.
        VatCategory.O -> require(rateBasisPoints == null && reasonCode == "VATEX-SA-OOS" && reason.isNotBlank()) { "Outside scope is not a zero rate" }
    } }
}
