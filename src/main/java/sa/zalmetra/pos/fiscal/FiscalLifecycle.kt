/*
 * Where a fiscal document stands: DEVELOPMENT_ONLY documents come from the development engine and
 * never reach a customer; ISSUED documents are real sales, credits and debits.
 */
package sa.zalmetra.pos.fiscal

enum class FiscalLifecycle { DEVELOPMENT_ONLY, ISSUED }
