/*
 * Orders period objects by their date strings compared lexicographically; a missing date throws.
 */
package sa.zalmetra.pos.followup

import org.json.JSONObject

class FollowupPeriodDateComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(a.getString("date"), b.getString("date"))
}
