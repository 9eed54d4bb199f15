/*
 * Extension predicates that classify suppliers by tax number and accounts by type.
 */
package sa.zalmetra.pos.data

/**
 * Trims the number, then needs fifteen digits with first and last 3; null gives false.
 */
fun SupplierEntity.isVatRegistered(): Boolean =
    taxNumber?.trim()?.matches(Regex("3[0-9]{13}3")) == true

fun FinancialAccountEntity.isFinancial(): Boolean =
    type in setOf("CASH", "CARD", "BANK")
