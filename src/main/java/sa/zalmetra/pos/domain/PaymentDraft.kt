/*
 * Pairs a payment method with a Money amount for it.
 */
package sa.zalmetra.pos.domain

data class PaymentDraft(val method: PaymentMethod, val amount: Money)
