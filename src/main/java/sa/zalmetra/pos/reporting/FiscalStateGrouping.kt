/*
 * Lets fiscal document states be grouped lazily by FiscalVatReport.stateKey, for use with Grouping
 * operations such as eachCount or fold.
 */
package sa.zalmetra.pos.reporting

import sa.zalmetra.pos.fiscal.FiscalDocumentState
import sa.zalmetra.pos.fiscal.FiscalVatReport

/** Groups fiscal states by FiscalVatReport.stateKey. */
private class FiscalStateGrouping(
    private val source: Iterable<FiscalDocumentState>,
) : Grouping<FiscalDocumentState, Any> {
    override fun sourceIterator(): Iterator<FiscalDocumentState> = source.iterator()

    /**
     * Keys are compared by equality, whatever their type.
     */
    override fun keyOf(element: FiscalDocumentState): Any = FiscalVatReport.stateKey(element)
}
