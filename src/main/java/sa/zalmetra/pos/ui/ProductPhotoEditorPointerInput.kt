/*
 * Turns pinch and drag gestures into zoom and crop-position state for a product photo. Each
 * gesture event scales zoom and rebuilds the crop rectangle through ProductPhoto.rectangle. It
 * then moves x and y, which stay fractions from 0 to 1 of the crop's free travel across the image.
 */
package sa.zalmetra.pos.ui

import android.graphics.Bitmap

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ProductPhotoEditorPointerInput(
    private val image: Bitmap,
    private val zoom: MutableFloatState,
    private val ratio: MutableFloatState,
    private val x: MutableFloatState,
    private val y: MutableFloatState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(false) { _, pan, changed, _ ->
            zoom.value = (zoom.value * changed).coerceIn(1f, 4f)
            val rect = ProductPhoto.rectangle(
                image.width,
                image.height,
                ratio.value,
                zoom.value,
                x.value,
                y.value,
            )
            // Pan is scaled from view pixels to a fraction of the image area outside the crop.
            if (image.width > rect.width()) {
                // This is skipped when the crop spans the whole width, where the divisor would be
                // zero, and dragging right lowers x.
                x.value = (x.value - pan.x * rect.width() / size.width /
                    (image.width - rect.width())).coerceIn(0f, 1f)
            }
            if (image.height > rect.height()) {
                y.value = (y.value - pan.y * rect.height() / size.height /
                    (image.height - rect.height())).coerceIn(0f, 1f)
            }
        }
    }
}
