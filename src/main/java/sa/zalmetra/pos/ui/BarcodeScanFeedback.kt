package sa.zalmetra.pos.ui

/**
 * Feedback shown after a barcode scan, carrying an optional product id and whether
 * to choose from the catalog.
 */
data class BarcodeScanFeedback(
    val message: String,
    val productId: String? = null,
    val chooseFromCatalog: Boolean = false,
)
