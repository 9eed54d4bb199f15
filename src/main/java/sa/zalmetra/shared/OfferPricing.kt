/*
 * Decides which discount offers apply at an instant, with weekday rules read in Riyadh time.
 * catalogWindow narrows one offer to the current Riyadh day. nextChange finds the next instant
 * when the set of applying offers may change. best picks the largest per-unit discount among the
 * offers that apply now. A weekdaysMask of zero means every day; otherwise bit 0 is Sunday and bit
 * 6 is Saturday, which is Calendar.DAY_OF_WEEK minus one.
 */
package sa.zalmetra.shared

import java.util.Calendar
import java.util.TimeZone

/** Offer windows interpreted in Riyadh official time. */
object OfferPricing {
    /**
     * Returns a weekday offer clipped to the current Riyadh day, or null if it does not apply today.
     * An every-day offer is returned whole, as nextChange adds no midnight for it.
     */
    fun catalogWindow(offer: Offer, now: Long): Offer? {
        if (offer.weekdaysMask == 0) return offer
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh")).apply { timeInMillis = now }
        // For example, Friday has DAY_OF_WEEK 6, so the check tests bit 1 shl 5 = 32.
        val dayBit = 1 shl (calendar.get(Calendar.DAY_OF_WEEK) - 1)
        if ((offer.weekdaysMask and dayBit) == 0) return null
        // Resetting these fields gives today's Riyadh midnight, and adding one day below gives the
        // next one, so the offer is intersected with exactly that day.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val start = maxOf(offer.starts, calendar.timeInMillis)
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        val end = minOf(offer.ends, calendar.timeInMillis)
        // An offer that ends by today's midnight, or starts at or after tomorrow's, leaves start
        // >= end and so returns null.
        return if (start < end) offer.copy(starts = start, ends = end) else null
    }

    fun nextChange(offers: List<Offer>, now: Long): Long? {
        val times = offers.flatMap { listOf(it.starts, it.ends) }.filter { it > now }.toMutableList()
        if (offers.any { it.weekdaysMask != 0 && it.ends > now }) {
            // Weekday-restricted offers may change at the next Riyadh midnight.
            val midnight = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh")).apply {
                timeInMillis = now
                add(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            times += midnight
        }
        return times.minOrNull()
    }

    fun best(offers: List<Offer>, base: Long, extras: Long, now: Long): OfferQuote? =
        offers.asSequence()
            .filter { now >= it.starts && now < it.ends }
            .filter { it.weekdaysMask == 0 || it.weekdaysMask and (1 shl (java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Riyadh")).apply { timeInMillis = now }.get(java.util.Calendar.DAY_OF_WEEK) - 1)) != 0 }
            .map { offer ->
                val eligible = if (offer.includeExtras) Math.addExact(base, extras) else base
                val discount = if (offer.kind == "PERCENT")
                    // PERCENT values are divided by 10,000 and rounded half-up, so a base of 1999
                    // at value 1500 gives 299.85, which becomes 300.
                    java.math.BigDecimal.valueOf(eligible).multiply(java.math.BigDecimal.valueOf(offer.value)).divide(java.math.BigDecimal.valueOf(10_000), 0, java.math.RoundingMode.HALF_UP).longValueExact()
                else offer.value
                OfferQuote(offer, discount.coerceIn(0L, eligible))
            }
            .filter { it.discountPerUnit > 0 }
            .sortedWith(compareByDescending<OfferQuote> { it.discountPerUnit }.thenBy { it.offer.id })
            .firstOrNull()
}
