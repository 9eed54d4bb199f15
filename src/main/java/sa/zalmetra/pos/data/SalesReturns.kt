package sa.zalmetra.pos.data

/** Represents this return as a refunded invoice row for reporting, based on the original sale. */
internal fun SalesReturnEntity.reportFact(original: SalesInvoiceEntity) = original.copy(
    id = id,
    invoiceNumber = "${original.invoiceNumber} / $number",
    shiftOrderNumber = Long.MIN_VALUE, customerId = null, status = "REFUNDED",
    subtotalMinor = Math.addExact(netMinor, discountMinor), taxTotalMinor = taxMinor,
    discountTotalMinor = discountMinor, grandTotalMinor = grossMinor,
    paidTotalMinor = Math.subtractExact(grossMinor, debtReductionMinor),
    dueTotalMinor = debtReductionMinor,
    loyaltyEarnedPoints = restoredPoints,
    invoiceDateUtc = returnedAtUtc,
    shiftId = shiftId, notes = reason,
)
