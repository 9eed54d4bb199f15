/*
 * Loads the photo at uri as a bitmap, paired with ProductPhoto's frame rectangle.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect

private suspend fun loadWithFrame(
    context: Context,
    uri: String,
): Pair<Bitmap, Rect> = ProductPhoto.load(context, uri) to ProductPhoto.frame(uri)
