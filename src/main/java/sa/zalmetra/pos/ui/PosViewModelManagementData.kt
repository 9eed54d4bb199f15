/*
 * Adds sales, printers and categories to a core state from managementCore, and splits one product
 * list by isDeleted. Products that are not deleted go to products, and deleted ones go to
 * archivedProducts, so each product lands in exactly one.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity

internal fun managementData(
    core: ManagementUiState,
    sales: List<SalesInvoiceEntity>,
    printers: List<PrinterEntity>,
    categories: List<CategoryEntity>,
    products: List<ProductEntity>,
): ManagementUiState = core.copy(
    sales = sales,
    printers = printers,
    categories = categories,
    products = products.filterNot { it.isDeleted },
    archivedProducts = products.filter { it.isDeleted },
)
