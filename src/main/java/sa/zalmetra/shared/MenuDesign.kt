/*
 * Lists menu design themes with their stored codes and translated titles. The flags group the
 * themes, so TERRA_DAY counts as bronze, terra and concept at once.
 */
package sa.zalmetra.shared

// Menu design presets; an unknown code reads as SYSTEM.
enum class MenuDesign(val code: String, private val title: String) {
    SYSTEM("SYSTEM", "التصميم الحالي"),
    DAY("DAY", "منيو نهاري"),
    NIGHT("NIGHT", "منيو ليلي"),
    SAGE("SAGE", "الساج والكريمي"),
    TERRA("TERRA", "التيراكوتا"),
    SIGNATURE("SIGNATURE", "الخمري والعاجي"),
    COBALT("COBALT", "الأزرق العصري"),
    TERRA_DAY("TERRA_DAY", "العاجي والبرونزي"),
    TERRA_NIGHT("TERRA_NIGHT", "الفحمي والذهبي");

    val label: String get() = tr(title)
    val isBronze: Boolean get() = this == TERRA_DAY || this == TERRA_NIGHT
    val isTerra: Boolean get() = this == TERRA || isBronze
    /**
     * SYSTEM, DAY and NIGHT are the only entries not counted as concept.
     */
    val isConcept: Boolean get() = this == SAGE || isTerra || this == SIGNATURE || this == COBALT

    companion object {
        /**
         * A null code also yields SYSTEM, and matching is case-sensitive.
         */
        fun read(code: String?) = entries.firstOrNull { it.code == code } ?: SYSTEM
    }
}
