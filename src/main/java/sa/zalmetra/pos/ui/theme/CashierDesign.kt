/*
 * Maps a stored design id to a cashier design. Any id that matches no entry resolves to LEGACY.
 */
package sa.zalmetra.pos.ui.theme

/**
 * A curated cashier experience.
 *
 * [LEGACY] keeps the original UI; every other design is a modern one with its
 * own fixed colour scheme (see [cashierColors]).
 */
enum class CashierDesign(val id: String) {
    LEGACY(""),
    PROFESSIONAL("pos_pro"),
    CAFE("pos_cafe"),
    DARK("pos_dark"),
    MINIMAL("pos_minimal");

    val modern: Boolean get() = this != LEGACY

    companion object {
        /**
         * Lookup is a linear scan over the five entries. An unrecognised id never throws; it falls
         * back to the legacy design.
         */
        fun read(id: String): CashierDesign = entries.firstOrNull { it.id == id } ?: LEGACY
    }
}
