/*
 * Maps stored line entities to VAT and amount values, and keys VAT classes by category and rate.
 */
package sa.zalmetra.pos.fiscal

internal fun VatClass.key() = "${category.name}:${rateBasisPoints ?: "NA"}"
internal fun FiscalLineEntity.vat() = VatClass(VatCategory.valueOf(category), rateBasisPoints, reasonCode, reason)
internal fun FiscalLineEntity.amount() = FiscalAmountLine(id, quantityMilli, netUnitPrice, vat(), lineAllowanceMinor, lineNetMinor, lineVatMinor, documentAllowanceMinor, taxableMinor)
