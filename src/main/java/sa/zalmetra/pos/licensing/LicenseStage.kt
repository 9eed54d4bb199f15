/*
 * Lifecycle stages a license moves through, from none to expired.
 */
package sa.zalmetra.pos.licensing

enum class LicenseStage { NONE, ACTIVE, EXPIRING, GRACE, EXPIRED }
