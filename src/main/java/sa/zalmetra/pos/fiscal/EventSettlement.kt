/*
 * Splits one event's payment across cash, card, bank and credit, in minor units.
 */
package sa.zalmetra.pos.fiscal

data class EventSettlement(
    val eventId: String,
    val cashMinor: Long,
    val cardMinor: Long,
    val bankMinor: Long,
    val creditMinor: Long
) {
    /**
     * addExact throws ArithmeticException on Long overflow, so totals never wrap.
     */
    val collectedMinor: Long get() = Math.addExact(Math.addExact(cashMinor, cardMinor), bankMinor)
    val allocatedMinor: Long get() = Math.addExact(collectedMinor, creditMinor)
}
