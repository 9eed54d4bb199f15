/*
 * Printer roles as stored in PrinterEntity.role: the cashier printer gets receipts, closings and
 * the cash drawer.
 */
package sa.zalmetra.pos.printing

enum class PrinterRole {
    CASHIER
}
