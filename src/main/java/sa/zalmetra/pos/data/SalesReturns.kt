package sa.zalmetra.pos.data

/** Represents this return as a refunded invoice row for reporting, based on the original sale. */
internal fun SalesReturnEntity.reportFact(original: SalesInvoiceEntity) = original.copy(
    id = id,
    invoiceNumber = "${original.invoiceNumber} / $number",
    shiftNumber = Long.MIN_VALUE, customerId = null, invoiceType = "REFUNDED",
    netMinor = Math.addExact(netMinor, discountMinor), taxMinor = taxMinor,
    discountMinor = discountMinor, grossMinor = grossMinor,
    saleGrossMinor = Math.subtractExact(grossMinor, debtReductionMinor),
    debtPaymentMinor = debtReductionMinor, paidCashMinor = 0, paidCardMinor = 0,
    pointsEarned = restoredPoints,
    customerDebtPaidMinor = 0, createdAtUtc = returnedAtUtc,
    shiftId = shiftId, note = reason,
)
