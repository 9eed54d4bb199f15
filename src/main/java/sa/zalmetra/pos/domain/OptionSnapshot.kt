/*
 * Turns option choices into a JSON array string and parses them back, with encode and decode using
 * the same four keys.
 */
package sa.zalmetra.pos.domain

import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.shared.ProductChoice

/**
 * A sold line's option choices stored as a JSON array of `{id, name, nameEn, price}`.
 */
object OptionSnapshot {
    fun encode(choices: List<ProductChoice>): String = JSONArray().apply {
        for (c in choices) put(
            JSONObject()
                .put("id", c.id).put("name", c.name)
                .put("nameEn", c.nameEn).put("price", c.price),
        )
    }.toString()

    /** Empty list when the JSON can't be parsed. */
    fun decode(json: String): List<ProductChoice> = runCatching {
        // Any parse error or missing id, name or price makes the whole result empty, not partial.
        val a = JSONArray(json)
        List(a.length()) {
            val o = a.getJSONObject(it)
            // nameEn is read with optString, so a record without it still decodes.
            ProductChoice(
                id = o.getString("id"), name = o.getString("name"),
                nameEn = o.optString("nameEn"), price = o.getLong("price"),
            )
        }
    }.getOrDefault(emptyList())
}
