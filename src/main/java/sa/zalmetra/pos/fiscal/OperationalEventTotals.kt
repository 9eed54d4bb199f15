/*
 * Adds up a list of sale events into one set of minor-unit totals. It rejects any list in which an
 * eventId repeats, and it throws ArithmeticException if a running sum overflows. Payable and
 * profit are worked out from the stored sums each time they are read.
 */
package sa.zalmetra.pos.fiscal

data class OperationalEventTotals(
    val netMinor: Long,
    val vatMinor: Long,
    val grossMinor: Long,
    val roundingMinor: Long,
    val costMinor: Long,
) {
    /**
     * Payable is gross plus rounding, where rounding may be negative: gross 1150 with rounding -3
     * gives 1147.
     */
    val payableMinor: Long get() = Math.addExact(grossMinor, roundingMinor)
    val profitMinor: Long get() = Math.subtractExact(netMinor, costMinor)

    companion object {
        fun from(events: List<OperationalSaleEvent>): OperationalEventTotals {
            // Duplicates are found by eventId alone, whatever the amounts. An empty list passes
            // this check and gives all-zero totals.
            require(events.map(OperationalSaleEvent::eventId).distinct().size == events.size) {
                "Duplicate operational event"
            }

            // Overflow-checked sum of one amount over all events.
            fun List<OperationalSaleEvent>.sum(selector: (OperationalSaleEvent) -> Long): Long {
                var total = 0L
                for (event in this) {
                    // addExact throws on overflow instead of wrapping, so a corrupt total never
                    // comes back.
                    total = Math.addExact(total, selector(event))
                }
                return total
            }

            return OperationalEventTotals(
                netMinor = events.sum { it.netMinor },
                vatMinor = events.sum { it.vatMinor },
                grossMinor = events.sum { it.grossMinor },
                roundingMinor = events.sum { it.roundingMinor },
                costMinor = events.sum { it.costMinor },
            )
        }
    }
}
