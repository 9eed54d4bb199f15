/*
 * Converts option groups to and from a JSON array, checks their limits, and checks chosen choice
 * ids against them. encode mirrors decode, except that it trims names and can leave out cost. key
 * and keyIds pack a product id with its sorted choice ids into one string and unpack it, so the
 * same choices picked in any order give the same key.
 */
package sa.zalmetra.shared

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ProductOptions {
  /**
   * Prompt when any group is required; optional-only groups prompt only if openOptional is set,
   * and an empty list never prompts.
   */
  fun shouldPrompt(groups: List<ProductOptionGroup>, openOptional: Boolean) =
    groups.any { it.required } || (openOptional && groups.isNotEmpty())

  fun decode(raw: String): List<ProductOptionGroup> {
    val groups = JSONArray(raw)
    return (0 until groups.length()).map { g ->
      val group = groups.getJSONObject(g)
      val choices = group.getJSONArray("choices")
      ProductOptionGroup(
        group.getString("id"),
        group.getString("name"),
        group.optString("nameEn"),
        group.optBoolean("required"),
        group.optBoolean("multiple"),
        (0 until choices.length()).map { c ->
          val choice = choices.getJSONObject(c)
          // A missing id, name or price throws JSONException; a missing nameEn becomes empty and a
          // missing cost becomes 0.
          ProductChoice(choice.getString("id"), choice.getString("name"), choice.optString("nameEn"), choice.getLong("price"), choice.optLong("cost"))
        }
      )
    }
  }

  fun encode(groups: List<ProductOptionGroup>, includeCost: Boolean = true): String =
    JSONArray(groups.map { group ->
      JSONObject()
        .put("id", group.id).put("name", group.name.trim()).put("nameEn", group.nameEn.trim())
        .put("required", group.required).put("multiple", group.multiple)
        .put("choices", JSONArray(group.choices.map { choice ->
          JSONObject().put("id", choice.id).put("name", choice.name.trim()).put("nameEn", choice.nameEn.trim()).put("price", choice.price).also {
            // When includeCost is false, the cost key is left out, and decode reads it back as 0.
            if (includeCost) it.put("cost", choice.cost)
          }
        }))
    }).toString()

  fun validate(groups: List<ProductOptionGroup>) {
    require(groups.size <= 12) { tr("الحد الأقصى 12 مجموعة خيارات") }
    // Group and choice ids share one namespace, so a choice cannot reuse any group's id.
    val ids = groups.map { it.id } + groups.flatMap { it.choices }.map { it.id }
    require(ids.distinct().size == ids.size && ids.all { it.matches(Regex("[a-zA-Z0-9_-]{1,64}")) })
    groups.forEach { group ->
      require(group.name.isNotBlank() && group.name.length <= 80 && group.nameEn.length <= 80 && group.choices.size in 1..20) {
        tr("أكمل اسم المجموعة وأضف خيارًا واحدًا على الأقل")
      }
      group.choices.forEach { choice ->
        require(choice.name.isNotBlank() && choice.name.length <= 80 && choice.nameEn.length <= 80 &&
          choice.price in 0L..100_000_000L && choice.cost in 0L..100_000_000L) { tr("راجع أسماء الخيارات وأسعارها") }
      }
    }
  }

  fun select(groups: List<ProductOptionGroup>, ids: List<String>): List<ProductChoice> {
    require(ids.distinct().size == ids.size)
    val allowed = groups.flatMap { it.choices }
    // Every id must name a choice in some group.
    require(ids.all { id -> allowed.any { it.id == id } }) { tr("تغيرت خيارات الصنف؛ أعد اختياره") }
    groups.forEach { group ->
      val selected = group.choices.count { it.id in ids }
      if (group.required) require(selected > 0) { tr("اختر من {0}", group.label) }
      if (!group.multiple) require(selected <= 1) { tr("اختر خيارًا واحدًا من {0}", group.label) }
    }
    // The result follows group and choice order, not the order of ids.
    return allowed.filter { it.id in ids }
  }

  @Throws(JSONException::class)
  fun ids(array: JSONArray?) = array?.let { (0 until it.length()).map { i -> it.getString(i) } }.orEmpty()
  // Line key: product id, then the sorted choice ids after '~'
  fun key(productId: String, ids: List<String>) = productId + ids.takeIf { it.isNotEmpty() }?.sorted()?.joinToString(",", "~").orEmpty()
  /**
   * A key without '~' gives an empty list, and "p1~a,b" gives [a, b].
   */
  fun keyIds(key: String) = key.substringAfter('~', "").split(',').filter { it.isNotBlank() }
  fun summary(choices: List<ProductChoice>, english: Boolean = AppLanguage.english) =
    choices.joinToString(" • ") { if (english) it.nameEn.ifBlank { it.name } else it.name }
}
