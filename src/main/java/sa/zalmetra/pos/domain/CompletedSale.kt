/*
 * Result of a finished sale: its invoice identifiers and its total.
 */
package sa.zalmetra.pos.domain

data class CompletedSale(val invoiceId: String, val invoiceNumber: String, val total: Money)
