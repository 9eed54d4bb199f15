/*
 * Wraps the repository's settle() in a lambda, so nothing runs until it is invoked.
 */
package sa.zalmetra.pos.data

internal fun OperationsRepository.ordinaryCreditSettle(): suspend () -> Unit = { settle() }
