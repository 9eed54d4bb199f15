/*
 * Pure predicates gating updates: release eligibility (which uses the URL check), signer match and
 * cleanup.
 */
package sa.zalmetra.pos.updates

import java.net.URI

/** Security and eligibility predicates without Android dependencies. */
object UpdateRules {
    /**
     * 150 MiB; eligible accepts sizes from 1 through this, inclusive.
     */
    const val MAX_BYTES = 150L * 1024 * 1024

    /**
     * Malformed URIs throw inside runCatching and give false.
     */
    fun trustedUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" &&
            (uri.host == "vendor.example" || uri.host?.endsWith(".vendor.example") == true) &&
            uri.rawUserInfo == null && uri.port == -1 &&
            uri.rawQuery == null && uri.rawFragment == null
    }.getOrDefault(false)

    /**
     * Every check must pass; for example, minSdk 30 fails on sdk 29, and any minSdk below 26
     * always fails.
     */
    fun eligible(
        release: UpdateRelease,
        packageName: String,
        currentVersion: Long,
        sdk: Int
    ): Boolean =
        release.packageName == packageName &&
            release.versionCode > currentVersion &&
            release.size in 1..MAX_BYTES &&
            release.sha256.matches(Regex("[a-f0-9]{64}")) &&
            release.minSdk in 26..sdk &&
            trustedUrl(release.url) &&
            release.url.endsWith(".apk")

    /**
     * An empty current set fails even when candidate is also empty.
     */
    fun sameSigner(current: Set<String>, candidate: Set<String>): Boolean =
        current.isNotEmpty() && current == candidate

    /**
     * For example, from 5 with target 7: installed 6 fails, and installed 7 passes if the database
     * is healthy.
     */
    fun cleanupAllowed(
        fromVersion: Long,
        targetVersion: Long,
        installedVersion: Long,
        databaseHealthy: Boolean
    ): Boolean =
        databaseHealthy &&
            targetVersion > fromVersion &&
            installedVersion >= targetVersion &&
            installedVersion > fromVersion
}
