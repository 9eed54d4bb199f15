/*
 * Fiscal modes; the triggers treat every stored mode but NORMAL as sealed.
 */
package sa.zalmetra.pos.data

enum class FiscalMode { NORMAL, PHASE_ONE, PHASE_TWO }
