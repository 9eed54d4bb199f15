/*
 * Defers settle() on the receiving repository into a suspend lambda that callers invoke later.
 */
package sa.zalmetra.pos.data

internal fun OperationsRepository.shiftVariancesSettle(): suspend () -> Unit = { settle() }
