package sa.zalmetra.pos.ui

/**
 * Barcode feature flags: whether barcode scanning is enabled and whether it uses the camera.
 */
data class BarcodeFeatures(
    val enabled: Boolean,
    val camera: Boolean,
)
