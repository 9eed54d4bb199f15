/*
 * Builds the base ManagementUiState from the customer, supplier, account, shift and
 * purchase-invoice lists, with invoices stored as supplierInvoices. All other fields keep their
 * constructor defaults until managementData copies in the rest.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.CustomerEntity
import sa.zalmetra.pos.data.FinancialAccountEntity
import sa.zalmetra.pos.data.PurchaseInvoiceEntity
import sa.zalmetra.pos.data.SupplierEntity

internal fun managementCore(
    customers: List<CustomerEntity>,
    suppliers: List<SupplierEntity>,
    accounts: List<FinancialAccountEntity>,
    shifts: List<CashShiftEntity>,
    invoices: List<PurchaseInvoiceEntity>,
): ManagementUiState = ManagementUiState(
    customers = customers,
    suppliers = suppliers,
    accounts = accounts,
    shifts = shifts,
    supplierInvoices = invoices,
)
