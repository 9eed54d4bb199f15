/*
 * One priced option choice whose label falls back from a blank nameEn to name.
 */
package sa.zalmetra.shared

data class ProductChoice(val id: String, val name: String, val nameEn: String = "", val price: Long = 0, val cost: Long = 0) {
  val label get() = if (AppLanguage.english) nameEn.ifBlank { name } else name
}
