/*
 * Returns ProductPhoto's thumbnail file for uri, or null when that call throws.
 */
package sa.zalmetra.pos.ui

import android.content.Context

import java.io.File

private suspend fun cashierPhotoThumbnail(
    context: Context,
    uri: String,
): File? = runCatching {
    ProductPhoto.thumbnail(context, uri)
}.getOrNull()
