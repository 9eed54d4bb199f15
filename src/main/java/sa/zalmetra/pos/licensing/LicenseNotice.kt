/*
 * Stage of a license, plus optional days, milestone and revision.
 */
package sa.zalmetra.pos.licensing

data class LicenseNotice(
  val stage: LicenseStage,
  val daysLeft: Int = 0,
  val milestone: Int? = null,
  val revision: Long = 0,
)
