/*
 * Turns a per-row key function into one taking an index into items; an out-of-range index throws.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.reporting.MenuSourceReport

internal class MenuSourceReportsItemKey(
    private val key: (MenuSourceReport.Row) -> Any,
    private val items: List<MenuSourceReport.Row>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
