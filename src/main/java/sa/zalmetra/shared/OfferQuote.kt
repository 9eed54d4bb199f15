/*
 * Pairs an offer with its per-unit discount, as returned by OfferPricing.best.
 */
package sa.zalmetra.shared

data class OfferQuote(val offer: Offer, val discountPerUnit: Long)
