/*
 * Pairs a key and an optional image with name, which reruns tr on rawName at every read.
 */
package sa.zalmetra.shared

import androidx.compose.ui.graphics.vector.ImageVector

data class CategoryIcon(
    val key: String,
    private val rawName: String,
    val image: ImageVector?
) {
    val name: String
        get() = tr(rawName)
}
