/*
 * Shows product photos and lets the user reframe one before saving. CashierPhoto swaps in a
 * thumbnail, loaded on the IO dispatcher, when one is found, and otherwise falls back to the URI
 * itself. ProductPhotoField shows that photo in editor mode with a button that calls onFrame.
 * ProductPhotoEditor loads the bitmap and any saved frame, then keeps ratio, zoom and focus as
 * saveable state that drives the gestures, chips, slider, live preview and final save. The
 * preview, the chips and the save each derive the same crop rectangle from that state through
 * ProductPhoto.rectangle, so all three always agree on the frame.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.ui.theme.CashierDesign
import sa.zalmetra.pos.ui.theme.LocalCashierDesign
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

/**
 * Displays one photo, preferring a thumbnail file over the raw URI. All state is keyed by uri, so
 * changing the URI resets readiness, thumbnail and failure together. With editor set, a load error
 * shows a message and the caller's scale is ignored in favour of Fit.
 */
@Composable
fun CashierPhoto(
    uri: String,
    description: String?,
    modifier: Modifier,
    scale: ContentScale,
    editor: Boolean = false,
) {
    val context = LocalContext.current
    // Wrapping everything in key(uri) discards the remembered ready and failed flags when the URI
    // changes, so a previous failure never sticks to a new photo.
    key(uri) {
        val owned = uri.startsWith("file:")
        // Photos stored as files wait for their thumbnail before being shown.
        val ready = remember { mutableStateOf(!owned) }
        // The lookup is keyed on uri and runs on the IO dispatcher. ready is set only after the
        // value is stored, so the first image request already uses the thumbnail when there is
        // one.
        val thumbnail = produceState<File?>(null, uri) {
            value = withContext(Dispatchers.IO) {
                loadThumbnail(context, uri)
            }
            ready.value = true
        }
        val failed = remember { mutableStateOf(false) }
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            if (ready.value) {
                // The model is the thumbnail file when one exists, else the URI string. The
                // caller's scale applies only when showing the raw URI outside editor mode; every
                // other case uses Fit.
                AsyncImage(
                    model = thumbnail.value ?: uri,
                    contentDescription = description,
                    contentScale = if (thumbnail.value == null && !editor) scale else ContentScale.Fit,
                    onSuccess = { failed.value = false },
                    onError = { failed.value = true },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The error text appears only in editor mode. Because onSuccess clears the flag, a
            // later successful load removes it.
            if (failed.value && editor) {
                Text(tr("\u062a\u0639\u0630\u0631 \u0641\u062a\u062d \u0627\u0644\u0635\u0648\u0631\u0629 \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0629. \u0627\u062e\u062a\u0631 \u0627\u0644\u0635\u0648\u0631\u0629 \u0645\u0646 \u062c\u062f\u064a\u062f."))
            }
        }
    }
}

/**
 * Shows the current product photo with a reframe button. With no photo it shows only a text line
 * and no button, so onFrame can only be called when a URI exists.
 */
@Composable
fun ProductPhotoField(
    uri: String?,
    onFrame: () -> Unit,
    enabled: Boolean,
) {
    if (uri == null) {
        Text(tr("\u0644\u0645 \u062a\u064f\u0636\u0641 \u0635\u0648\u0631\u0629 \u0644\u0644\u0635\u0646\u0641"), style = MaterialTheme.typography.bodySmall)
    } else {
        CashierPhoto(
            uri = uri,
            description = tr("\u0635\u0648\u0631\u0629 \u0627\u0644\u0635\u0646\u0641 \u0627\u0644\u062d\u0627\u0644\u064a\u0629"),
            modifier = Modifier.fillMaxWidth().height(112.dp),
            scale = ContentScale.Fit,
            editor = true,
        )
        TextButton(onFrame, enabled = enabled) {
            Text(tr("تعديل الكادر"))
        }
    }
}

/**
 * A dialog for choosing the visible part of a photo. Saving writes the crop on the IO dispatcher
 * and passes the returned string to apply. dismiss is called only from the cancel button or an
 * outside dismissal, and both are blocked while saving.
 */
@Composable
fun ProductPhotoEditor(
    uri: String,
    dismiss: () -> Unit,
    apply: (String) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The bitmap and failure flag are plain remembered state keyed by uri, so they are rebuilt on
    // recreation. The frame values below use rememberSaveable and survive it.
    val image = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(uri) { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // A ratio of 0 means no frame has been chosen yet. Any real ratio is positive, so 0 can serve
    // as this sentinel for the restore step in the effect.
    val ratio = rememberSaveable(uri) { mutableFloatStateOf(0f) }
    val zoom = rememberSaveable(uri) { mutableFloatStateOf(1f) }
    val focusX = rememberSaveable(uri) { mutableFloatStateOf(.5f) }
    val focusY = rememberSaveable(uri) { mutableFloatStateOf(.5f) }
    // Used only when the photo has no saved frame: 1 for the MINIMAL design and 1.5 otherwise.
    val defaultRatio = if (LocalCashierDesign.current == CashierDesign.MINIMAL) 1f else 1.5f

    // Loads the bitmap and its saved frame once per uri. When the state is recreated, ratio is
    // already nonzero, so the user's edits are kept and the saved frame is not reapplied over
    // them.
    LaunchedEffect(uri) {
        try {
            val loaded = withContext(Dispatchers.IO) { loadPhoto(context, uri) }
            // Restore the saved frame only when no ratio has been chosen yet.
            if (ratio.floatValue == 0f) {
                val saved = loaded.second
                val savedRatio = if (saved == null) {
                    defaultRatio
                } else {
                    // The ratio is rebuilt from the saved rectangle. For example, a 600 by 400
                    // frame gives 1.5.
                    saved.width().toFloat() / saved.height().toFloat()
                }
                ratio.floatValue = savedRatio
                if (saved != null) {
                    // base is the widest crop that fits the bitmap at this ratio, and zoom is base
                    // divided by the saved width. For example, a 1200 by 800 bitmap at ratio 1.5
                    // gives base min(1200, 1200) = 1200; a saved width of 600 then yields zoom 2,
                    // clamped to 1..4.
                    val base = min(
                        loaded.first.width.toFloat(),
                        loaded.first.height * savedRatio,
                    )
                    zoom.floatValue = (base / saved.width().toFloat())
                        .coerceIn(1f, 4f)
                    // Focus is the crop offset as a fraction of the room left to move. For
                    // example, left 300 over 1200 − 600 gives 0.5. The divisor is at least 1, so a
                    // full-width crop gives 0 instead of dividing by zero.
                    focusX.floatValue = (saved.left /
                        (loaded.first.width - saved.width()).coerceAtLeast(1).toFloat())
                        .coerceIn(0f, 1f)
                    focusY.floatValue = (saved.top /
                        (loaded.first.height - saved.height()).coerceAtLeast(1).toFloat())
                        .coerceIn(0f, 1f)
                }
            }
            // The bitmap is published only after the frame is restored, so the first preview
            // already uses the saved crop.
            image.value = loaded.first
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so that leaving the composition stops the coroutine. Only
            // other exceptions are shown as a load failure.
            throw failure
        } catch (_: Exception) {
            failed.value = true
        }
    }

    ScreenAlertDialog(
        onDismissRequest = { if (!saving.value) dismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    val bitmap = image.value ?: return@TextButton
                    val source = ProductPhoto.rectangle(
                        w = bitmap.width,
                        h = bitmap.height,
                        ratio = ratio.floatValue,
                        zoom = zoom.floatValue,
                        x = focusX.floatValue,
                        y = focusY.floatValue,
                    )
                    saving.value = true
                    coroutineScope.launch {
                        // saving stays true until the finally block runs, which keeps both buttons
                        // and outside dismissal disabled for the whole write. A failure sets the
                        // error text; apply runs only on success.
                        try {
                            val replacement = withContext(Dispatchers.IO) {
                                saveProductPhoto(context, bitmap, source, uri)
                            }
                            apply(replacement)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (_: Exception) {
                            failed.value = true
                        } finally {
                            saving.value = false
                        }
                    }
                },
                enabled = image.value != null && !saving.value,
            ) { Text(tr("حفظ")) }
        },
        dismissButton = {
            TextButton(
                onClick = dismiss,
                enabled = !saving.value,
            ) { Text(tr("إلغاء")) }
        },
        title = { Text(tr("تعديل صورة الصنف")) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                val bitmap = image.value
                if (bitmap != null) {
                    // Converts the bitmap once per bitmap instance instead of on every
                    // recomposition.
                    val preview = remember(bitmap) { bitmap.asImageBitmap() }
                    BoxWithConstraints(Modifier.fillMaxWidth(), Alignment.Center) {
                        // The preview is at most 184.dp high: at ratio 1.5 the width is
                        // min(maxWidth, 276.dp), and aspectRatio sets the height to the width
                        // divided by the ratio.
                        val previewWidth = minOf(maxWidth, 184.dp * ratio.floatValue)
                        Canvas(
                            modifier = Modifier
                                .width(previewWidth)
                                .aspectRatio(ratio.floatValue)
                                .testTag("product-frame-preview")
                                .pointerInput(bitmap, ratio.floatValue) {
                                    var startZoom = zoom.floatValue
                                    var startX = focusX.floatValue
                                    var startY = focusY.floatValue
                                    detectTransformGestures { _, pan, gestureZoom, _ ->
                                        val base = min(
                                            bitmap.width.toFloat(),
                                            bitmap.height * ratio.floatValue,
                                        )
                                        // Pinch factors multiply into the running zoom, clamped to
                                        // the slider's 1..4 range.
                                        startZoom = (zoom.floatValue * gestureZoom)
                                            .coerceIn(1f, 4f)
                                        zoom.floatValue = startZoom
                                        val travelX =
                                            bitmap.width - base / startZoom
                                        val travelY =
                                            bitmap.height - base / ratio.floatValue / startZoom
                                        // A drag moves focus opposite to the finger, so the image
                                        // follows the finger. Pixels dragged are scaled by preview
                                        // size and by travel over bitmap size. For example, a
                                        // 1200-wide bitmap at zoom 2 has travelX 600; a 100 px
                                        // drag on a 300 px preview lowers focusX by 100/300 ×
                                        // 600/1200 ≈ 0.17.
                                        startX = (focusX.floatValue - pan.x / size.width.coerceAtLeast(1) *
                                            travelX / bitmap.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                                        startY = (focusY.floatValue - pan.y / size.height.coerceAtLeast(1) *
                                            travelY / bitmap.height.coerceAtLeast(1)).coerceIn(0f, 1f)
                                        focusX.floatValue = startX
                                        focusY.floatValue = startY
                                    }
                                },
                        ) {
                            // Draws only the crop rectangle, stretched to the canvas size. Because
                            // the canvas has the same ratio as the crop, the image is not
                            // distorted.
                            val source = ProductPhoto.rectangle(
                                w = bitmap.width,
                                h = bitmap.height,
                                ratio = ratio.floatValue,
                                zoom = zoom.floatValue,
                                x = focusX.floatValue,
                                y = focusY.floatValue,
                            )
                            drawImage(
                                image = preview,
                                srcOffset = IntOffset(source.left, source.top),
                                srcSize = IntSize(source.width(), source.height()),
                                dstSize = IntSize(
                                    size.width.roundToInt(),
                                    size.height.roundToInt(),
                                ),
                            )
                        }
                    }
                    Text(
                        tr("\u0627\u0633\u062d\u0628 \u0627\u0644\u0635\u0648\u0631\u0629 \u0644\u062a\u062d\u062f\u064a\u062f \u0627\u0644\u062c\u0632\u0621 \u0627\u0644\u0638\u0627\u0647\u0631 \u0641\u064a \u0628\u0637\u0627\u0642\u0629 \u0627\u0644\u0628\u064a\u0639."),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    val source = ProductPhoto.rectangle(
                        w = bitmap.width,
                        h = bitmap.height,
                        ratio = ratio.floatValue,
                        zoom = zoom.floatValue,
                        x = focusX.floatValue,
                        y = focusY.floatValue,
                    )
                    // The frame covers the whole image, so no crop is applied.
                    val original = source.width() == bitmap.width &&
                        source.height() == bitmap.height
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The ratio chips change only the ratio and keep zoom and focus, so the
                        // crop is recomputed around the same focus point.
                        SelectionChip(
                            selected = !original && ratio.floatValue == 1.5f,
                            onClick = { ratio.floatValue = 1.5f },
                            label = { Text(tr("بطاقة عريضة")) },
                        )
                        SelectionChip(
                            selected = !original && ratio.floatValue == 1f,
                            onClick = { ratio.floatValue = 1f },
                            label = { Text(tr("بطاقة مربعة")) },
                        )
                        // Resets to the bitmap's own ratio, for example 1200/800 = 1.5, with zoom
                        // 1 and centred focus, so the rectangle covers the whole image.
                        SelectionChip(
                            selected = original,
                            onClick = {
                                ratio.floatValue = bitmap.width.toFloat() /
                                    bitmap.height.toFloat()
                                zoom.floatValue = 1f
                                focusX.floatValue = .5f
                                focusY.floatValue = .5f
                            },
                            label = { Text(tr("النسبة الأصلية")) },
                        )
                    }
                    Text(tr("\u0627\u0644\u062a\u0643\u0628\u064a\u0631"), style = MaterialTheme.typography.labelMedium)
                    // Shares the zoom state with the pinch gesture and uses the same 1..4 range.
                    Slider(
                        value = zoom.floatValue,
                        onValueChange = { zoom.floatValue = it },
                        valueRange = 1f..4f,
                    )
                } else if (!failed.value) {
                    // The spinner shows only while the bitmap is still loading and no failure has
                    // occurred.
                    CircularProgressIndicator()
                }
                // This check sits outside the bitmap branch, so a failed save shows the message
                // below the still-visible editor.
                if (failed.value) {
                    Text(
                        tr("\u062a\u0639\u0630\u0631\u062a \u0645\u0639\u0627\u0644\u062c\u0629 \u0627\u0644\u0635\u0648\u0631\u0629. \u062c\u0631\u0651\u0628 \u0627\u062e\u062a\u064a\u0627\u0631\u0647\u0627 \u0645\u0646 \u062c\u062f\u064a\u062f."),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}

/** The photo at uri as a bitmap, paired with its saved frame (null when it has none). */
private suspend fun loadPhoto(context: Context, uri: String): Pair<Bitmap, Rect?> =
    ProductPhoto.load(context, uri) to ProductPhoto.frame(uri)

/** The photo's framed thumbnail file, or null when there is none or it cannot be made. */
private fun loadThumbnail(context: Context, uri: String): File? =
    runCatching { ProductPhoto.thumbnail(context, uri) }.getOrNull()

/** Writes the cropped photo as a draft and returns its path. */
private fun saveProductPhoto(context: Context, image: Bitmap, rect: Rect, uri: String): String =
    ProductPhoto.draft(context, image, rect, uri)
