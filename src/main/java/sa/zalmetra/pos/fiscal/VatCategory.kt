/*
 * Enumerates the four VAT categories whose rules VatClass.validate enforces.
 */
package sa.zalmetra.pos.fiscal

enum class VatCategory { S, Z, E, O }
