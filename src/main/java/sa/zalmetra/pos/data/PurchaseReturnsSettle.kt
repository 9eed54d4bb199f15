/*
 * Returns a lambda that calls settle() on this repository each time it runs.
 */
package sa.zalmetra.pos.data

internal fun OperationsRepository.purchaseReturnsSettle(): suspend () -> Unit = { settle() }
