/*
 * A named set of choices with required and multiple-selection flags, whose label falls back to
 * name when nameEn is blank.
 */
package sa.zalmetra.shared

data class ProductOptionGroup(
  val id: String,
  val name: String,
  val nameEn: String = "",
  val required: Boolean = false,
  val multiple: Boolean = false,
  val choices: List<ProductChoice> = emptyList()
) { val label get() = if (AppLanguage.english) nameEn.ifBlank { name } else name }
