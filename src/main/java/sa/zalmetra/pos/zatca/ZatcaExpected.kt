/*
 * Holds the values a generated invoice is expected to carry: its UUID, counter, hash and whether
 * it is on the standard track.
 */
package sa.zalmetra.pos.zatca

data class ZatcaExpected(val uuid: String, val icv: Long, val hash: String, val standard: Boolean)
