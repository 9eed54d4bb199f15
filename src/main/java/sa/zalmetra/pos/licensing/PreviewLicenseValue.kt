/*
 * Combines the manager's preview with main-thread delivery; the result is always false from
 * licenseOnMain.
 */
package sa.zalmetra.pos.licensing

internal suspend fun previewLicenseValue(
    manager: ActivationManager,
    onLicense: (String) -> Unit,
    value: String,
): Boolean {
    // Preview the license first, then hand it to the UI on the main thread.
    manager.preview(value)
    return licenseOnMain(onLicense, value)
}
