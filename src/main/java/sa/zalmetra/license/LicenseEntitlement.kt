/*
 * Builds and checks signed per-device licence grants. payload turns a Grant into the exact ASCII
 * bytes that get signed. decode reverses this: it splits a code, verifies the signature over the
 * embedded payload with a public key, parses the fields into a Grant, and re-encodes that Grant to
 * confirm the bytes are identical. Grant's init block rejects inconsistent flag combinations, and
 * tier folds the two booleans into one of three tier strings.
 */
package sa.zalmetra.license

import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature

/** v2 grant. The payload binds the exact device, revision, time window and tier. */
object LicenseEntitlement {
    data class Grant(
        val device: String,
        val revision: Long,
        val issuedAt: Long,
        val expiresAt: Long,
        val integration: Boolean,
        val production: Boolean = false,
        val simulationReset: Boolean = false,
        val menu: Boolean? = null,
        val telegram: Boolean? = null,
        val menuDeviceLimit : Int? = null,
        val followup: Boolean = false
    ) {
        init {
            // Production and the simulation reset both require integration, so a Grant with
            // production true always has integration true as well.
            require(!production || integration)
            require(!simulationReset || integration)
            // A device limit is only allowed with menu == true and must be 1 to 50, so menu = null
            // with a limit of 5 fails here.
            require(menuDeviceLimit == null || (menu == true && menuDeviceLimit in 1..50))
        }
        /**
         * An expiresAt of 0 means no expiry; otherwise the window is half-open, so now ==
         * expiresAt is already unusable.
         */
        fun usable(now: Long) = now >= issuedAt && (expiresAt == 0L || now < expiresAt)
        /**
         * Production is checked first; with neither flag set the grant is BASIC.
         */
        val tier get() = if (production) PRODUCTION else if (integration) SIMULATION else BASIC
    }
    /**
     * Optional tokens are appended in a fixed order: reset, menu or no-menu, telegram or
     * no-telegram, device limit, then followup. A null menu or telegram adds nothing, and decode
     * accepts only this exact layout.
     */
    fun payload(grant: Grant): ByteArray {
        require(grant.revision > 0 && grant.issuedAt > 0)
        require(grant.expiresAt == 0L || grant.expiresAt > grant.issuedAt)
        return "SMCO2|${LicenseProtocol.normalizeRequest(grant.device)}|${grant.revision}|${grant.issuedAt}|${grant.expiresAt}|${grant.tier}${if (grant.simulationReset) "|$RESET" else ""}${if (grant.menu == true) "|$MENU" else if (grant.menu == false) "|$NO_MENU" else ""}${if (grant.telegram == true) "|$TELEGRAM" else if (grant.telegram == false) "|$NO_TELEGRAM" else ""}${grant.menuDeviceLimit?.let { "|$MENU_DEVICES$it" } ?: ""}${if (grant.followup) "|$FOLLOWUP" else ""}"
            .toByteArray(Charsets.US_ASCII)
    }
    fun decode(code: String, device: String, key: PublicKey = LicenseProtocol.publicKey()): Grant {
        // The length bound applies to the raw, untrimmed code.
        require(code.length in 80..1024)
        val parts = code.trim().split(*charArrayOf())
        require(parts.size == 3 && parts[0] == "SMCO2")
        val payload = LicenseProtocol.decode(parts[1])
        // The signature is checked over the raw payload bytes before any field is parsed.
        require(Signature.getInstance("").run { initVerify(key); update(payload); verify(LicenseProtocol.decode(parts[2])) })
        val fields = String(payload, Charsets.US_ASCII).split(*charArrayOf())
        // A payload has six fixed fields plus up to five optional tokens, and it must name the
        // caller's normalized device, so a grant for another device fails here.
        require(fields.size in 6..11 && fields[0] == "SMCO2" &&
            fields[1] == LicenseProtocol.normalizeRequest(device) && fields[5] in TIERS)
        val optional = fields.drop(6)
        // singleOrNull gives null when no token or more than one token has the prefix; with two
        // such tokens menuToken is null, and the all check below then fails.
        val menuToken = optional.singleOrNull { it.startsWith(MENU_DEVICES) }
        // A non-numeric limit makes toInt throw NumberFormatException, which is an
        // IllegalArgumentException like the require failures.
        val menuLimit = menuToken?.removePrefix(MENU_DEVICES)?.toInt()
        require(optional.all { it == RESET || it == MENU || it == NO_MENU || it == TELEGRAM || it == NO_TELEGRAM || it == FOLLOWUP || it == menuToken })
        // Grant's init checks run here too, so a limit token without MENU throws.
        val grant = Grant(
            fields[1], fields[2].toLong(), fields[3].toLong(), fields[4].toLong(),
            fields[5] != BASIC, fields[5] == PRODUCTION, optional.contains(RESET),
            if (optional.contains(MENU)) true else if (optional.contains(NO_MENU)) false else null,
            if (optional.contains(TELEGRAM)) true else if (optional.contains(NO_TELEGRAM)) false else null,
            menuLimit,
            optional.contains(FOLLOWUP)
        )
        // Reject non-canonical duplicates/ordering by re-encoding the grant.
        require(MessageDigest.isEqual(payload, payload(grant)))
        return grant
    }
    /**
     * These strings are the tokens inside signed payloads, and decode compares them byte for byte,
     * so changing any value makes grants that were already signed fail to decode.
     */
    const val BASIC = "POS"
    const val SIMULATION = "POS_ZATCA"
    const val PRODUCTION = "POS_ZATCA_PROD"
    const val RESET = "RESET"
    const val MENU = "MENU"
    const val NO_MENU = "NOMENU"
    const val TELEGRAM = "TELEGRAM"
    const val NO_TELEGRAM = "NOTELEGRAM"
    const val MENU_DEVICES = "MENUDEVICES="
    const val FOLLOWUP = "FOLLOWUP"
    val TIERS = setOf(BASIC, SIMULATION, PRODUCTION)
}
