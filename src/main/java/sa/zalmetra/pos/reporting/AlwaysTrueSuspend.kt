/*
 * Keeps a file-private suspending predicate that always answers true.
 */
package sa.zalmetra.pos.reporting

private val alwaysTrueSuspend: suspend () -> Boolean = { true }
