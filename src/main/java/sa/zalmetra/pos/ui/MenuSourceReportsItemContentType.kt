/*
 * Turns a per-row content type function into one taking an index, reading the row from items each
 * time it is called.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.reporting.MenuSourceReport

internal class MenuSourceReportsItemContentType(
    private val contentType: (MenuSourceReport.Row) -> Any?,
    private val items: List<MenuSourceReport.Row>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
