/*
 * Maps each gateway environment to its URL path segment, CSR template name, vault namespace and
 * key. The endpoint URLs are derived from the path by getters on every access.
 */
package sa.zalmetra.pos.zatca

enum class ZatcaEnvironment(
    private val path: String,
    val csrTemplate: String,
    val vaultName: String,
    val key: String,
) {
    SIMULATION("simulation", "PREZATCA-Code-Signing", "zatca-simulation-unit-v1", "simulation"),
    PRODUCTION("core", "ZATCA-Code-Signing", "zatca-production-unit-v1", "production");

    // The host can be pointed elsewhere (a loopback stand-in) through the system property HOST.
    private val base get() = "https://${System.getProperty(HOST) ?: "gw-fatoora.zatca.gov.sa"}/e-invoicing/$path"
    val complianceUrl get() = "$base/compliance"
    val checkUrl get() = "$base/compliance/invoices"
    val finalUrl get() = "$base/production/csids"
    val reportingUrl get() = "$base/invoices/reporting/single"
    val clearanceUrl get() = "$base/invoices/clearance/single"
    /**
     * urls collects the five endpoints of one environment, and allUrls below unions them across
     * all entries.
     */
    val urls get() = setOf(complianceUrl, checkUrl, finalUrl, reportingUrl, clearanceUrl)

    companion object {
        const val HOST = "sa.zalmetra.zatca.host"

        // Chooses by namespace prefix, so "zatca-production-unit-v1" maps to PRODUCTION; a
        // namespace with neither prefix throws IllegalStateException.
        fun ofVault(namespace: String) = when {
            namespace.startsWith("zatca-production") -> PRODUCTION
            namespace.startsWith("zatca-simulation") -> SIMULATION
            else -> error("Unknown unit vault")
        }
        val allUrls get() = entries.flatMap { it.urls }.toSet()
    }
}
