/*
 * Converts offer lists to and from a JSON array, with one object per offer and the same keys on
 * both paths.
 */
package sa.zalmetra.shared

import org.json.JSONArray
import org.json.JSONObject

/** ترميز العروض إلى JSON وفكها؛ الحقول الاختيارية تأخذ قيمًا افتراضية عند غيابها. */
object OfferCodec {
    fun encode(values: List<Offer>): JSONArray = JSONArray(values.map { o ->
        JSONObject()
            .put("id", o.id).put("name", o.name).put("starts", o.starts).put("ends", o.ends)
            .put("kind", o.kind).put("value", o.value).put("includeExtras", o.includeExtras)
            .put("printName", o.printName)
            .put("weekdaysMask", o.weekdaysMask)
    })

    fun decode(array: JSONArray?): List<Offer> {
        // A null array gives an empty list, but a missing required key throws.
        if (array == null) return emptyList()
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            Offer(o.getString("id"), o.getString("name"),
                o.getLong("starts"), o.getLong("ends"), o.getString("kind"), o.getLong("value"),
                o.optBoolean("includeExtras"), o.optBoolean("printName", true),
                o.optInt("weekdaysMask", 0))
        }
    }
}
