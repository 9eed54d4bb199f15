/*
 * Pins DiagnosticRules' pure decisions with fixed inputs. It checks which flags a state yields,
 * which issue codes may leave the device, when a report is queued, and how long a failed send
 * waits. Each assertion calls one function, so a failure points at that one rule.
 */
package sa.zalmetra.pos.support

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticRulesTest {
    @Test
    fun flagsCodesQueueAndBackOff() {
        assertEquals(emptyList<String>(), DiagnosticRules.flags(0, 0, 0, false, false, false, 0))
        assertEquals(listOf("REJECTED", "UNIT_MISSING", "RETIRED_UNREPORTED"), DiagnosticRules.flags(2, 0, 0, true, false, false, 1))
        // Only the codes leave the device, never the authority's message text.
        val issues = """[{"code":"BR-KSA-09","message":"Seller address for Acme, 12 King Rd"},{"code":"BR-KSA-09"},{"code":"XSD_ZATCA_INVALID"}]"""
        // Each code appears once, in first-seen order, so the repeated BR-KSA-09 collapses to a
        // single entry.
        assertEquals(listOf("BR-KSA-09", "XSD_ZATCA_INVALID"), DiagnosticRules.safeCodes(issues))
        assertFalse(DiagnosticRules.shouldQueue("a|1.2.62", "a|1.2.62", 0))
        assertTrue(DiagnosticRules.shouldQueue("a|1.2.62", "b|1.2.62", 0))
        // The two keys differ here, yet nothing is queued once the queue already holds MAX_QUEUE
        // reports.
        assertFalse(DiagnosticRules.shouldQueue("a", "b", DiagnosticRules.MAX_QUEUE))
        assertEquals(15 * 60_000L, DiagnosticRules.retryDelay(1))
        assertEquals(60 * 60_000L, DiagnosticRules.retryDelay(3))
        assertEquals(24 * 60 * 60_000L, DiagnosticRules.retryDelay(8))
    }
}
