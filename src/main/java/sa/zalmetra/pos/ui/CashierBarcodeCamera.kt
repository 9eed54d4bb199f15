/*
 * Shows a cashier camera scanner: an icon opens a full-screen dialog with a live barcode preview
 * beside the current cart. Decoded text goes from the BarcodeView callback into onScan. onScan
 * drops it while paused, then asks ContinuousScanGate whether to accept it; an accepted code is
 * passed to the scanned callback, a beep plays and the returned feedback is shown. The gate
 * survives recreation and is told to resume whenever the pause state changes or the lifecycle
 * resumes. The preview composable handles camera permission and starts or stops continuous
 * decoding as pause, permission and lifecycle state change.
 */
package sa.zalmetra.pos.ui

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CameraPreview
import java.math.BigDecimal
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.tr
import sa.zalmetra.shared.ScreenDialog

/**
 * Entry point placed among the cashier's controls; it renders only the icon until tapped, then
 * also composes the scanner dialog, passing its own flag reset as the close action.
 */
@Composable
fun CashierBarcodeCamera(
    cart: List<CartItem>,
    paused: Boolean,
    actorId: String?,
    scanned: (String) -> BarcodeScanFeedback,
    increment: (String) -> Unit,
    decrement: (String) -> Unit,
    price: ((String, Long?) -> Unit)?,
) {
    // Keyed by actorId, so a different actor resets the flag to false and an open scanner
    // disappears; the flag also survives configuration changes through rememberSaveable.
    var showScreen by rememberSaveable(actorId) { mutableStateOf(false) }
    IconButton(
        onClick = { showScreen = true },
        modifier = Modifier.testTag("cashier-barcode-camera"),
    ) { Icon(imageVector = BarcodeScannerIcon, contentDescription = tr("مسح أصناف الفاتورة بالكاميرا")) }
    if (showScreen) CashierBarcodeScreen(cart, paused, scanned, { showScreen = false }, increment, decrement, price)
}

/**
 * Full-screen scanner dialog; now and preview are parameters so a caller can supply its own clock
 * and replace the camera preview with any composable that reports strings.
 */
@Composable
fun CashierBarcodeScreen(
    cart: List<CartItem>,
    paused: Boolean,
    scanned: (String) -> BarcodeScanFeedback,
    close: () -> Unit,
    increment: (String) -> Unit = {},
    decrement: (String) -> Unit = {},
    price: ((String, Long?) -> Unit)? = null,
    now: () -> Long = System::currentTimeMillis,
    preview: @Composable (Boolean, (String) -> Unit) -> Unit = { keepVisible, result ->
        ContinuousBarcodePreview(keepVisible, result)
    },
) {
    // The gate persists only its snapshot string; an empty snapshot means no last code.
    val continuousGate = rememberSaveable(saver = Saver<ContinuousScanGate, String>(
        save = { it.snapshot() },
        restore = { ContinuousScanGate(restoredCode = it.ifEmpty { null }) },
    )) { ContinuousScanGate() }
    val configuration = LocalConfiguration.current
    // Orientation, not width, picks the side-by-side or stacked layout further down.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val feedbackState = remember { mutableStateOf<BarcodeScanFeedback?>(null) }
    var feedback by feedbackState
    // Raised while a line's price editor is open, which holds the scanning.
    val settlingState = remember { mutableStateOf(false) }
    val settling by settlingState
    // onScan reaches the camera callback through rememberUpdatedState in the preview, so these
    // wrappers make a scan always use the latest callback and pause state rather than the ones
    // from an earlier composition.
    val currentScanned by rememberUpdatedState(scanned)
    val currentPaused by rememberUpdatedState(paused || settling)
    val toneGenerator = remember {
        // Constructing a ToneGenerator can throw; runCatching turns that into null, and scans then
        // proceed silently because every use is null-safe.
        runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 70) }.getOrNull()
    }
    DisposableEffect(toneGenerator) {
        // Releases the native tone resources when the dialog leaves composition.
        onDispose { toneGenerator?.release() }
    }
    // Runs on first composition and again each time paused or settling changes, so the gate is
    // reset whenever scanning is blocked or unblocked.
    LaunchedEffect(paused, settling) {
        continuousGate.resume()
    }
    DisposableEffect(lifecycle) {
        // Coming back to the foreground also resets the gate, so a code scanned before leaving is
        // treated like a fresh one by the gate.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) continuousGate.resume()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Both checks must pass: while paused nothing reaches the gate, and a code the gate rejects
    // produces no feedback and no beep.
    val onScan: (String) -> Unit = { raw ->
        if (!currentPaused && continuousGate.accept(raw, now())) {
            // The feedback returned here drives the message, the catalog button and which cart row
            // is pinned to the top.
            feedback = currentScanned(raw)
            // An 80 ms beep at the volume of 70 given to the generator above.
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
        }
    }
    // Platform width and window insets are turned off so the dialog fills the screen;
    // safeDrawingPadding below keeps content clear of system bars.
    ScreenDialog(close, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize().testTag("cashier-camera-screen")) {
            Column(
                Modifier.safeDrawingPadding().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = tr("مسح الأصناف"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    TextButton(
                        close,
                        Modifier.testTag("cashier-camera-back"),
                    ) { Text(tr("رجوع")) }
                }
                Text(
                    text = tr("أبعد الباركود ثم أعد مسحه لزيادة الكمية. تبقى الأصناف في سلة الفاتورة."),
                    style = MaterialTheme.typography.bodySmall,
                )
                InterfaceBoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // Narrow layouts get a clamped preview; wider ones a larger capped one.
                    val compact = maxWidth < 600.dp
                    // Worked cases: compact with maxHeight 800dp gives 200dp, clamped to 160dp;
                    // compact with 300dp gives 75dp, raised to 100dp; wide with 1000dp gives
                    // 350dp, capped at 260dp. Only the portrait layout uses this height.
                    val previewHeight = if (compact) {
                        (maxHeight * 0.25f).coerceIn(100.dp, 160.dp)
                    } else {
                        (maxHeight * 0.35f).coerceAtMost(260.dp)
                    }
                    val cameraPanel: @Composable () -> Unit = {
                        Box(
                            Modifier.fillMaxSize().testTag("camera-preview")
                                .background(Color.Black, RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The same pause condition used in onScan is passed down so the
                            // preview can also stop decoding at the camera level.
                            preview(paused || settling, onScan)
                            // White rounded frame drawn over the centre of the preview, 80% of its
                            // width and 100dp tall.
                            Box(
                                Modifier.fillMaxWidth(0.8f).height(100.dp)
                                    .border(2.dp, Color.White, RoundedCornerShape(12.dp))
                            )
                        }
                    }
                    val cartPanel: @Composable () -> Unit = {
                        Column(
                            Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(tr("أصناف الفاتورة"), style = MaterialTheme.typography.titleMedium)
                            feedback?.let {
                                Text(it.message, modifier = Modifier.testTag("cashier-camera-feedback"))
                                // Choosing from the catalog means leaving the scanner, so this
                                // button just calls close.
                                if (it.chooseFromCatalog) TextButton(close) { Text(tr("اختيار الصنف")) }
                            }
                            if (paused) Text(tr("أكمل اختيار الصنف قبل متابعة المسح"))
                            if (cart.isEmpty()) Text(tr("لم تُضف أصناف بعد"))
                            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The row of the last scanned product comes first; the sort is
                                // stable, so other rows keep the cart's order. Keys must be
                                // unique, as LazyColumn rejects duplicate keys.
                                items(cart.sortedWith(ProductFeedbackComparator(feedbackState)), key = { it.key }) { item ->
                                    Surface(
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(12.dp),
                                        // Highlight the row of the most recently scanned product
                                        color = if (item.product.id == feedback?.productId) {
                                            MaterialTheme.colorScheme.secondaryContainer
                                        } else {
                                            MaterialTheme.colorScheme.surfaceVariant
                                        }
                                    ) {
                                        CashierBarcodeSummary(
                                            item = item,
                                            paused = paused,
                                            decrement = { decrement(it.key) },
                                            increment = { increment(it.key) },
                                            price = price?.let { set -> { line, minor -> set(line.key, minor) } },
                                            priceEditingState = settlingState,
                                        )
                                    }
                                }
                            }
                            HorizontalDivider()
                            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                                Text(tr("الإجمالي"), style = MaterialTheme.typography.titleMedium)
                                Text(
                                    Money(cart.sumOf { it.calculation.total.minor }).format(),
                                    Modifier.testTag("camera-cart-total"),
                                    style = MaterialTheme.typography.titleLarge,
                                )
                            }
                        }
                    }
                    // Landscape splits the width equally between camera and cart; portrait stacks
                    // a fixed-height preview above a cart that takes the rest.
                    if (isLandscape) {
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Box(Modifier.weight(1f)) { cameraPanel() }
                            Box(Modifier.weight(1f)) { cartPanel() }
                        }
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Box(Modifier.height(previewHeight).fillMaxWidth()) { cameraPanel() }
                            Box(Modifier.weight(1f).fillMaxWidth()) { cartPanel() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One cart line in the scanner: name, quantity stepper and line total. Tapping the total opens the
 * price editor when [price] is given; while it is open [priceEditingState] holds the scanning.
 */
@Composable
private fun CashierBarcodeSummary(
    item: CartItem,
    paused: Boolean,
    decrement: (CartItem) -> Unit,
    increment: (CartItem) -> Unit,
    price: ((CartItem, Long?) -> Unit)?,
    priceEditingState: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        SaleProductName(item.product, Modifier.weight(1f))
        IconButton({ decrement(item) }, Modifier.testTag("camera-minus-${item.key}"), enabled = !paused) {
            Icon(Icons.Outlined.Remove, tr("إنقاص"), Modifier.size(20.dp))
        }
        Text(BigDecimal.valueOf(item.quantityMilli, 3).stripTrailingZeros().toPlainString(), fontWeight = FontWeight.Bold)
        IconButton({ increment(item) }, Modifier.testTag("camera-plus-${item.key}"), enabled = !paused) {
            Icon(Icons.Outlined.Add, tr("زيادة"), Modifier.size(20.dp))
        }
        SalePriceEditor(item, price?.let { set -> { minor -> set(item, minor) } }, onEditingChange = { priceEditingState.value = it }) {
            Text(item.calculation.total.format(), Modifier.padding(start = 6.dp), fontWeight = FontWeight.Bold)
        }
    }
}

/** The scanner's icon. */
private val BarcodeScannerIcon: ImageVector get() = Icons.Outlined.QrCodeScanner

/**
 * Owns the ZXing BarcodeView. It asks for camera permission, then keeps decoding in step with the
 * paused flag, the permission and the lifecycle.
 */
@Composable
private fun ContinuousBarcodePreview(paused: Boolean, result: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Read once on first composition; update() below re-checks it on every lifecycle event.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
    }
    var cameraError by remember { mutableStateOf(false) }
    val currentResult by rememberUpdatedState(result)
    // Requests permission automatically once per entry into composition; if denied, the button
    // below lets the user ask again.
    LaunchedEffect(Unit) { if (!hasPermission) permission.launch(Manifest.permission.CAMERA) }
    if (!hasPermission) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(tr("إذن الكاميرا مطلوب للمسح"), color = Color.White)
            TextButton({ permission.launch(Manifest.permission.CAMERA) }) { Text(tr("منح إذن الكاميرا")) }
        }
        // Returning early means the BarcodeView is never created without permission.
        return
    }
    // Created once per context and reused by AndroidView, so recomposition never builds a second
    // camera view.
    val preview = remember(context) {
        BarcodeView(context).apply {
            setKeepScreenOn(true)
            addStateListener(object : CameraPreview.StateListener {
                override fun previewSized() = Unit
                override fun previewStarted() = Unit
                override fun previewStopped() = Unit
                // Only camera errors matter here; they raise a flag that shows a message over the
                // preview.
                override fun cameraError(error: Exception) { cameraError = true }
                override fun cameraClosed() = Unit
            })
        }
    }
    AndroidView(factory = { preview }, modifier = Modifier.fillMaxSize())
    // paused is a key, so each toggle disposes this effect, which stops decoding, and reruns it
    // with the new value.
    DisposableEffect(preview, lifecycle, paused) {
        // alive lets the callback ignore results that arrive after disposal; decoding starts
        // false, so the first update() starts the camera when decoding is wanted.
        var alive = true
        var decoding = false

        // Starts or stops decoding only when the wanted state changes.
        fun update() {
            hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            val shouldDecode = !paused && hasPermission &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            // Lifecycle events arrive repeatedly; this check makes repeated calls with an
            // unchanged wanted state do nothing.
            if (decoding == shouldDecode) return
            decoding = shouldDecode
            if (shouldDecode) {
                preview.decodeContinuous(object : BarcodeCallback {
                    override fun barcodeResult(barcodeResult: BarcodeResult?) {
                        if (alive && !paused && barcodeResult != null) {
                            // Results with null text are dropped; currentResult always calls the
                            // newest result lambda.
                            barcodeResult.text?.let { currentResult(it) }
                        }
                    }

                    override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) = Unit
                })
                // A failed resume is shown as a camera error instead of crashing; decoding stays
                // marked as started.
                runCatching { preview.resume() }.onFailure { cameraError = true }
            } else {
                preview.stopDecoding()
                preview.pause()
            }
        }

        // Every lifecycle event calls update(): ON_RESUME can start decoding and ON_PAUSE drops
        // the state below RESUMED, which stops it.
        val observer = LifecycleEventObserver { _, _ -> update() }
        lifecycle.addObserver(observer)
        // Applies the current state right away instead of waiting for the next lifecycle event.
        update()
        onDispose {
            alive = false
            preview.stopDecoding()
            // When the lifecycle is already below RESUMED, the observer's update() has already
            // paused the view, so only a resumed view is paused here.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) preview.pause()
            lifecycle.removeObserver(observer)
        }
    }
    // Drawn after the preview in the same box, so it appears on top of the black camera area.
    if (cameraError) Text(tr("تعذر فتح الكاميرا؛ ارجع وأعد المحاولة"), color = Color.White)
}
