/*
 * Passes the character array to the engine to obtain compliance and does nothing else.
 */
package sa.zalmetra.pos.zatca

fun runComplianceUpdate(engine: SimulationOnboarding, chars: CharArray) {
    engine.obtainCompliance(chars)
}
