/*
 * Computes what a shift should hold per tender, in minor units. Cash nets the opening float,
 * sales, receipts and adjustment against payments, expenses and cash purchases.
 */
package sa.zalmetra.pos.domain

import sa.zalmetra.pos.data.CashShiftEntity

val CashShiftEntity.expectedCash: Long
    get() = openingCashMinor + cashSalesMinor + receiptsMinor - paymentsMinor - expensesMinor - cashPurchasesMinor + cashAdjustmentMinor

val CashShiftEntity.expectedCard: Long
    get() = cardSalesMinor + cardAdjustmentMinor

val CashShiftEntity.expectedTransfer: Long
    get() = transferSalesMinor + transferAdjustmentMinor
