/*
 * Reads menu notice settings from the appearance preferences. noticeLabels returns the three
 * status labels and an enabled flag as JSON, and boardMinutes returns the stored
 * board_ready_minutes value within bounds.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import kotlin.ranges.coerceIn

const val MENU_NOTICE_PREPARING = "\u0637\u0644\u0628\u0643 \u0642\u064a\u062f \u0627\u0644\u062a\u062c\u0647\u064a\u0632"
const val MENU_NOTICE_RECEIVED = "\u062a\u0645 \u0627\u0633\u062a\u0644\u0627\u0645 \u0637\u0644\u0628\u0643"

@Throws(JSONException::class)
fun noticeLabels(context: Context): JSONObject {
    val preferences = context.getSharedPreferences("appearance", 0)
    return JSONObject()
        .put(
            "received",
            preferences.getString("menu_label_received", null)?.trim()?.takeIf { it.isNotEmpty() }
                ?: MENU_NOTICE_RECEIVED,
        )
        .put(
            "preparing",
            preferences.getString("menu_label_preparing", null)?.trim()?.takeIf { it.isNotEmpty() }
                ?: MENU_NOTICE_PREPARING,
        )
        .put(
            "ready",
            preferences.getString("menu_label_ready", null)?.trim()?.takeIf { it.isNotEmpty() }
                ?: "\u062c\u0627\u0647\u0632 \u0644\u0644\u0627\u0633\u062a\u0644\u0627\u0645",
        )
        .put("enabled", preferences.getBoolean("menu_notice_enabled", true))
}

fun boardMinutes(context: Context): Int =
    context.getSharedPreferences("appearance", 0).getInt("board_ready_minutes", 3).coerceIn(1, 30)
