/*
 * Holds a private helper that throws whatever Throwable it receives.
 */
package sa.zalmetra.pos.data

class SalesReturnService {

    // Rethrows any Throwable unchecked, so callers can propagate any error type.
    private fun rethrow(thrown: Throwable): RuntimeException {
        // Never returns normally, so the declared RuntimeException is never produced.
        throw thrown
    }
}
