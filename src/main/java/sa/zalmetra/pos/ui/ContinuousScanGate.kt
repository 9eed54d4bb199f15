/*
 * Filters scanned codes so that the same code is not accepted twice in a row within the gap or
 * after a resume. snapshot returns the last accepted code so it can later be passed back as
 * restoredCode.
 */
package sa.zalmetra.pos.ui

/**
 * Passes new codes and rejects a repeat of the last code that arrives within returnGapMs
 * or right after a resume.
 */
class ContinuousScanGate(
    private val returnGapMs: Long = 900,
    restoredCode: String? = null
) {
    private var lastCode: String? = restoredCode
    private var lastSeen: Long = 0L
    // A restored code blocks the next scan of that same code.
    private var resumed: Boolean = restoredCode != null

    fun snapshot(): String = lastCode.orEmpty()

    /** Re-arms the one-code wait after a user interaction has changed the screen. */
    fun resume() {
        resumed = true
    }

    fun accept(code: String, now: Long): Boolean {
        // With the default 900 ms, A at 1000 then A at 1500 is rejected. Because lastSeen updates
        // even on rejection, A at 2300 is also rejected, and A at 2400 passes.
        val duplicate = code == lastCode && (resumed || now - lastSeen < returnGapMs)
        resumed = false
        lastSeen = now
        if (!duplicate) {
            lastCode = code
        }
        return !duplicate
    }
}
