/*
 * Writes a draft of the cropped photo on the IO dispatcher and passes its path on. Any failure
 * only raises the failed flag, and the saving flag is always cleared.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveDraft(
    context: Context,
    image: Bitmap,
    rect: Rect,
    uri: String,
    onDrafted: (String) -> Unit,
    failed: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        val path = withContext(Dispatchers.IO) {
            ProductPhoto.draft(context, image, rect, uri)
        }
        onDrafted(path)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        failed.value = true
    } finally {
        saving.value = false
    }
}
