/*
 * Bundles the report rows with the range and query text for workbook export.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.reporting.MenuSourceReport

data class Export(
    val rows: List<MenuSourceReport.Row>,
    val from: String,
    val to: String,
    val query: String
)
