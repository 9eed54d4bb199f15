/*
 * Enumerates the two fiscal document subtypes.
 */
package sa.zalmetra.pos.fiscal

enum class FiscalSubtype { SIMPLIFIED, STANDARD }
