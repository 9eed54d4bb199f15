/*
 * Holds what a cashier shows as a QR code so a menu or orders screen can pair with it: a local
 * IPv4 host, a port, a ten-digit PIN, a 64-character lowercase hex fingerprint and an expiry.
 * encode writes these fields as a JSON object tagged with a format marker and version 1. decode
 * accepts only that exact shape and builds the object through the constructor, so the init checks
 * also run on every decoded value.
 */
package sa.zalmetra.shared

import org.json.JSONObject

/**
 * رمز ربط الكاشير مع المنيو أو شاشة الطلبات.
 */
data class MenuPairingQr(
    val host: String,
    val port: Int,
    val pin: String,
    val fingerprint: String,
    val expiresAt: Long,
) {
    init {
        require(localIpv4(host)) { "عنوانQRليس عنوان شبكة محلية صالحًا" }
        require(port in 1..65535 && pin.matches(Regex("[0-9]{10}")) && fingerprint.matches(Regex("[a-f0-9]{64}")) && expiresAt > 0) {
            "بيانات رمز الربط غير صحيحة"
        }
    }

    val address: String get() = "$host:$port"

    fun encode(): String = JSONObject()
        .put("format", "SMCO_MENU_PAIR")
        .put("version", 1)
        .put("host", host)
        .put("port", port)
        .put("pin", pin)
        .put("fingerprint", fingerprint)
        .put("expiresAt", expiresAt)
        .toString()

    companion object {
        fun decode(raw: String): MenuPairingQr {
            require(raw.length in 80..1024) { "رمز الربط غير صحيح" }
            val root = JSONObject(raw)
            val expected = setOf("format", "version", "host", "port", "pin", "fingerprint", "expiresAt")
            // Comparing whole key sets rejects both missing and extra keys, in any order.
            require(root.keys().asSequence().toSet() == expected &&
                root.getString("format") == "SMCO_MENU_PAIR" &&
                root.getInt("version") == 1) { "امسح رمز ربط المنيو من الكاشير" }
            return MenuPairingQr(
                host = root.getString("host"),
                port = root.getInt("port"),
                pin = root.getString("pin"),
                fingerprint = root.getString("fingerprint"),
                expiresAt = root.getLong("expiresAt"),
            )
        }

        /** شبكة محلية صريحة فقط (خاصة أو link-local أو loopback). */
        fun localIpv4(host: String): Boolean {
            if (!host.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))) return false
            val parts = host.split('.').map { it.toInt() }
            if (parts.any { it !in 0..255 } || parts.joinToString(".") != host) return false
            return parts[0] == 10 ||
                (parts[0] == 172 && parts[1] in 16..31) ||
                (parts[0] == 192 && parts[1] == 168) ||
                (parts[0] == 169 && parts[1] == 254) ||
                parts[0] == 127
        }
    }
}
