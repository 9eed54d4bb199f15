/*
 * Collects the source order ids of the candidate invoices and resolves them to sources, then
 * builds the report from the invoices, sources, users and time window.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.reporting.MenuSourceReport

internal suspend fun buildMenuSourceReport(
    candidates: List<SalesInvoiceEntity>,
    loadSources: (suspend (Collection<String>) -> Map<String, MenuSourceReport.Source>?)?,
    context: Context,
    state: ManagementUiState,
    from: Long,
    until: Long
): MenuSourceReport.Result {
    // Invoices without a source order id add no key here, but they are still passed to build.
    val link = candidates.mapNotNull { it.sourceOrderId }
    // Falls back to the local menu store when no loader is given or it yields nothing.
    val sources = loadSources?.invoke(link)
        ?: (context.applicationContext as SmcoPosApplication)
            .container.menuBridge.store.reportSources(link)
    return MenuSourceReport.build(candidates, sources, state.users, from, until)
}
