/*
 * Holds a private suspending check that always returns true without doing any work.
 */
package sa.zalmetra.pos.reporting

private val ClosingReportServiceProbe: suspend () -> Boolean = {
    true
}
