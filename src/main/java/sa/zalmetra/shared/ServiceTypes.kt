/*
 * The order (service) types a sale or a menu order can take, and the shop's settings for them.
 * The settings are the company profile's serviceTypesJson: a JSON object keyed by type id, each
 * value holding "enabled" and an optional custom "name", for example
 * {"DINE_IN":{"enabled":false,"name":""}}. A blank text or a type it leaves out keeps the
 * defaults: enabled, under its default name. TAKEAWAY is the fallback type everywhere, so it
 * cannot be disabled.
 */
package sa.zalmetra.shared

import org.json.JSONObject

object ServiceTypes {
    val ids = listOf("TAKEAWAY", "DINE_IN")

    data class Choice(val id: String, val enabled: Boolean, val customName: String) {
        /** The custom name, else the default name in the app language. */
        val label: String get() = customName.ifBlank { tr(defaultName(id)) }
    }

    /** Arabic source name, to be passed through tr; an unknown id gets the takeaway name. */
    fun defaultName(id: String): String = if (id == "DINE_IN") "محلي" else "سفري"

    fun defaultEnglish(id: String): String = if (id == "DINE_IN") "Dine in" else "Takeaway"

    /** The choices in ids order; text that is not valid settings reads as the defaults. */
    fun read(json: String?): List<Choice> =
        runCatching { parse(json.orEmpty()) }.getOrElse { parse("") }

    /** Throws IllegalArgumentException for settings that read would not take as written. */
    fun validate(json: String) {
        val choices = runCatching { parse(json) }.getOrElse { throw IllegalArgumentException(tr("إعداد أنواع الطلبات غير صالح"), it) }
        require(choices.first { it.id == "TAKEAWAY" }.enabled) { tr("لا يمكن إيقاف الطلب السفري") }
    }

    private fun parse(json: String): List<Choice> {
        val settings = if (json.isBlank()) JSONObject() else JSONObject(json)
        settings.keys().forEach { require(it in ids) { "unknown service type $it" } }
        return ids.map { id ->
            val entry = settings.optJSONObject(id) ?: JSONObject()
            Choice(id, entry.optBoolean("enabled", true), entry.optString("name").trim())
        }
    }
}
