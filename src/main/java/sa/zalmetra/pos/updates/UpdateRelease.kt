/*
 * Release metadata checked by UpdateRules.eligible: package, version, size, hash, SDK and URL.
 */
package sa.zalmetra.pos.updates

data class UpdateRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val size: Long,
    val sha256: String,
    val minSdk: Int,
    val url: String,
    val notes: String
)
