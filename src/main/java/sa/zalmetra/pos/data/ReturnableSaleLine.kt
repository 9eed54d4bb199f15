/*
 * Describes one returnable invoice line, pairing its return source with the product id and names.
 */
package sa.zalmetra.pos.data

import sa.zalmetra.pos.fiscal.FiscalLineEntity

/**
 * Fiscal line, notes and original stock cost default to null; options default to an empty JSON
 * array.
 */
data class ReturnableSaleLine(
    val source: ReturnSourceLine,
    val productId: String,
    val nameAr: String,
    val nameEn: String,
    val fiscalLine: FiscalLineEntity? = null,
    val notes: String? = null,
    val optionsJson: String = "[]",
    val originalStockCostMinor: Long? = null,
)
