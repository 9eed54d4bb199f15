/*
 * Checks wire-protocol compatibility between two devices. Each side adds its supported range with
 * advertise. The receiver passes the peer's JSON to requirePeer, which throws unless the two
 * ranges overlap.
 */
package sa.zalmetra.shared

import org.json.JSONObject

/**
 * توافق البروتوكول بين تطبيق الكاشير والمنيو أو شاشة الطلبات.
 */
object MenuWireProtocol {
    const val MIN = 2
    const val MAX = 2

    fun advertise(json: JSONObject, version: String = ""): JSONObject = json
        .put("wireMin", MIN)
        .put("wireMax", MAX)
        .put("appVersion", version)

    fun requirePeer(json: JSONObject, server: Boolean) {
        // Missing fields default to 1, so a peer that sends no range counts as version 1 only,
        // falls below MIN of 2 and is rejected.
        val min = json.optInt("wireMin", 1)
        val max = json.optInt("wireMax", 1)
        require(min > 0 && max >= min) { tr("بيانات توافق النسخة غير صحيحة") }
        require(max >= MIN && min <= MAX) {
            // The server flag only picks the message; max below MIN means the peer is the older
            // side.
            if (server) {
                if (max < MIN) tr("نسخة الكاشير أقدم وغير متوافقة مع هذا الجهاز؛ حدّث الكاشير أولًا")
                else tr("نسخة هذا الجهاز أقدم من الكاشير؛ حدّث المنيو أو شاشة الطلبات أولًا")
            } else {
                if (max < MIN) tr("نسخة المنيو أو شاشة الطلبات أقدم وغير متوافقة؛ حدّث الجهاز قبل الربط")
                else tr("نسخة الكاشير أقدم وغير متوافقة؛ حدّث الكاشير قبل الربط")
            }
        }
    }
}
