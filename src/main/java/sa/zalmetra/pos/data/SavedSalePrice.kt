/*
 * Works out whether a saved invoice line's unit price is its base price plus option prices, and
 * which price to show.
 */
package sa.zalmetra.pos.data

import sa.zalmetra.pos.domain.OptionSnapshot

/** True when the stored base price plus the selected option prices adds up to the unit price. */
internal fun SalesInvoiceLineEntity.hasSeparateOptionPrices(): Boolean {
    val base = basePriceMinor ?: return false
    val options = OptionSnapshot.decode(selectedOptionsJson)
    // Overflow from addExact makes the result false rather than throwing.
    return runCatching {
        var total = base
        options.forEach { total = Math.addExact(total, it.price) }
        total == unitPriceMinor
    }.getOrDefault(false)
}

/**
 * The !! holds because a null base price makes the check false.
 */
internal fun SalesInvoiceLineEntity.displayedBasePriceMinor() =
    if (hasSeparateOptionPrices()) basePriceMinor!! else unitPriceMinor
