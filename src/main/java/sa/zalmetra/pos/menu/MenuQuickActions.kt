/*
 * Draws the cashier header's quick-action buttons for linked menu devices, backed by a MenuBridge
 * whose store and board every call goes through. A polling loop keeps the list of linked devices current.
 * From that list the buttons show the cart on a device, clear a device's cart, and open a board of
 * kitchen orders when a STATUS device exists. The busy flag is shared by the show and clear paths,
 * so only one device request runs at a time. Each dialog is driven by its own nullable or empty
 * state value, and clearing that value closes the dialog.
 *
 * Holds reusable composable lambdas that each render one Text of a fixed escaped string passed
 * through tr. They are built once as top-level values, and callers hand them to composable slots
 * instead of writing the Text inline.
 */
package sa.zalmetra.pos.menu

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.RoomService
import androidx.compose.material.icons.outlined.TabletMac
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.pos.R
import sa.zalmetra.pos.ui.ActionResultNotice
import sa.zalmetra.pos.ui.HeaderPreferences
import sa.zalmetra.pos.ui.theme.LocalCashierDesign
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

/**
 * openOrders runs when the orders button is tapped. openSettings runs only from the device
 * picker's empty-list link, which first closes the picker.
 */
@Composable
fun MenuQuickActions(
    bridge: MenuBridge,
    openOrders: () -> Unit,
    openSettings: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // pendingCount feeds the orders badge, which is drawn only when the count is above zero.
    val pendingCount by bridge.pendingCount.collectAsState()
    val status by bridge.status.collectAsState()
    // devices holds the raw JSON from the latest poll and is replaced whole on each fetch.
    // devicesList is recomputed on every recomposition and keeps only modes MENU and VIEW. For
    // example, modes [MENU, STATUS, VIEW] give two entries, and the STATUS device is used only by
    // the status-board check.
    var devices by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val devicesList = devices.filter { setOf("MENU", "VIEW").contains(it.optString("mode")) }
    // null hides the device picker. "SHOW" or "CLEAR" opens it and decides what each row's button
    // does.
    var devicePickerAction by remember { mutableStateOf<String?>(null) }
    // Set by showDevice and by the clear confirmation, and reset in their finally blocks. While it
    // is true, the display button, the clear button, the confirm button and the picker row buttons
    // are all disabled.
    var busy by remember { mutableStateOf(false) }
    // Non-null opens the clear confirmation dialog for this device.
    var clearTarget by remember { mutableStateOf<JSONObject?>(null) }
    // An empty string means no dialog. Only the clear path's error message fills this value.
    var notice by remember { mutableStateOf("") }
    var feedback by remember { mutableStateOf<MenuDisplayFeedback?>(null) }
    // Kept outside the status-board branch, so this value survives while that branch is not
    // composed.
    var deliveryOpen by remember { mutableStateOf(false) }
    // Refreshes the linked devices every second.
    LaunchedEffect(bridge) {
        // Runs until the effect is cancelled, which happens when this composable leaves the screen
        // or bridge changes.
        while (true) {
            devices = withContext(Dispatchers.IO) { fetchDevices(bridge) }
            kotlinx.coroutines.delay(1000)
        }
    }
    val modern = LocalCashierDesign.current.modern
    // Any device with customerDisplay set turns the display icon to the active colours and changes
    // its content description.
    val customerDisplayCount = devicesList.count { it.optBoolean("customerDisplay") }

    // Shows the cart on one menu device and reports the device's answer.
    fun showDevice(device: JSONObject) {
        // busy is set synchronously before the coroutine starts, so a second tap in the same frame
        // returns here instead of sending a duplicate request.
        if (busy) return
        busy = true
        scope.launch {
            try {
                // The foreground MenuBridgeService is started on every show, before the device
                // request is sent.
                ContextCompat.startForegroundService(context, Intent(context, MenuBridgeService::class.java))
                // getString throws when the device has no id, and the generic catch below turns
                // that into FAILED.
                val id = device.getString("id")
                val request = withContext(Dispatchers.IO) { requestDevice(bridge, id) }
                // Fetches the devices again right after the request, so the customerDisplay flags
                // update without waiting for the next one-second poll.
                devices = withContext(Dispatchers.IO) { fetchDevices(bridge) }
                // requestDevice returns a requestId. That id and the device id go to
                // bridge.displayResult inside the block passed to awaitDisplayFeedback, whose
                // result becomes the notice shown below.
                feedback = awaitDisplayFeedback {
                    bridge.displayResult(id, request)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                feedback = MenuDisplayFeedback.FAILED
            } finally {
                // busy is reset on success, failure and cancellation alike.
                busy = false
            }
        }
    }

    Row(modifier = Modifier.height(52.dp), verticalAlignment = Alignment.CenterVertically) {
        // HeaderPreferences.shown gates each header button by its key. With zero devices the
        // button opens the picker, which then shows the empty message and a link to settings. With
        // one device it shows the cart directly, and with more it asks which device to use.
        if (HeaderPreferences.shown("display")) IconButton(
            onClick = {
                if (devicesList.isEmpty()) devicePickerAction = "SHOW"
                else if (devicesList.size == 1) showDevice(devicesList.single())
                else devicePickerAction = "SHOW" },
            modifier = Modifier.size(if (modern) 48.dp else 52.dp).testTag("cashier-menu-display"),
            enabled = !busy
        ) {
            Box(
                modifier = Modifier
                    .size(if (modern) 36.dp else 44.dp)
                    .background(
                        if (customerDisplayCount > 0) {
                            if (modern) MaterialTheme.colorScheme.primaryContainer else Color(0xFF15803D)
                        } else LocalContentColor.current.copy(alpha = 0.1f),
                        RoundedCornerShape(10.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.TabletMac,
                    contentDescription = if (customerDisplayCount > 0) tr("شاشة العميل: مفعّلة") else tr("شاشة العميل: عرض المنيو"),
                    modifier = Modifier.size(if (modern) 22.dp else 28.dp),
                    tint = if (customerDisplayCount > 0) {
                        if (modern) MaterialTheme.colorScheme.onPrimaryContainer else Color.White
                    } else LocalContentColor.current)
            }
        }
        if (HeaderPreferences.shown("orders")) IconButton(onClick = openOrders, modifier = Modifier.size(if (modern) 48.dp else 52.dp)) {
            // For example, a pendingCount of 3 draws a badge reading "3". A count of zero draws no
            // badge.
            BadgedBox(badge = { if (pendingCount > 0) Badge(Modifier.offset((-6).dp, 6.dp)) { Text("$pendingCount") } }) {
                Box(
                    modifier = Modifier
                        .size(if (modern) 36.dp else 44.dp)
                        .background(LocalContentColor.current.copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Outlined.ReceiptLong, contentDescription = tr("طلبات المنيو"),
                        modifier = Modifier.size(if (modern) 22.dp else 28.dp),
                        tint = LocalContentColor.current)
                }
            }
        }
        // Checks the unfiltered list. The orders state and its polling loop live inside this
        // branch, so they stop when no STATUS device remains and start again from an empty list
        // when one reappears.
        if (devices.any { it.optString("mode") == "STATUS" }) {
            var deliverableOrders by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
            // Refreshes the status board every 1.5 seconds.
            LaunchedEffect(bridge) {
                while (true) {
                    deliverableOrders = withContext(Dispatchers.IO) { fetchDeliverable(bridge) }
                    delay(1500)
                }
            }
            // Only PREPARING orders count toward the badge. Two preparing orders and one ready
            // order show 2, while all three rows appear in the dialog.
            val preparingCount = deliverableOrders.count { it.optString("status") == "PREPARING" }
            IconButton(
                onClick = { deliveryOpen = true },
                modifier = Modifier.size(if (modern) 48.dp else 52.dp)
            ) {
                BadgedBox(badge = { if (preparingCount > 0) Badge(Modifier.offset((-6).dp, 6.dp)) { Text("$preparingCount") } }) {
                    Box(
                        modifier = Modifier
                            .size(if (modern) 36.dp else 44.dp)
                            .background(LocalContentColor.current.copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Outlined.RoomService, contentDescription = tr("طلبات التحضير"),
                            modifier = Modifier.size(if (modern) 22.dp else 28.dp),
                            tint = LocalContentColor.current)
                    }
                }
            }
            if (deliveryOpen) {
                ScreenAlertDialog(
                    onDismissRequest = { deliveryOpen = false },
                    confirmButton = { TextButton(onClick = { deliveryOpen = false }) { Text(stringResource(R.string.cancel)) } },
                    title = { Text(tr("طلبات التحضير")) },
                    text = {
                        Column(
                            modifier = Modifier
                                .heightIn(max = 480.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            if (deliverableOrders.isEmpty()) Text(tr("لا توجد طلبات على الشاشة"))
                            deliverableOrders.forEach { order ->
                                val ready = order.optString("status") == "READY"
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // The tag suffix is added only when the tag is not blank.
                                    // Otherwise code is an empty suffix.
                                    val code = order.optString("tag").takeIf { it.isNotBlank() }?.let { " • " + tr("مناوبة {0}", it) }.orEmpty()
                                    Text(tr("طلب {0}", order.optInt("number")) + code, Modifier.weight(1f),
                                        style = MaterialTheme.typography.titleLarge)
                                    Text(
                                        if (ready) tr("جاهز للاستلام") else tr("قيد التحضير"),
                                        modifier = Modifier.padding(horizontal = 8.dp),
                                        color = if (ready) Color(0xFF15803D) else MaterialTheme.colorScheme.outline
                                    )
                                    if (ready) {
                                        TextButton(onClick = {
                                            scope.launch {
                                                // runCatching discards any failure. The outcome
                                                // shows only through the next poll, at most 1.5
                                                // seconds later.
                                                withContext(Dispatchers.IO) { runCatching { deliverOrder(bridge, order.optString("id")) } }
                                            }
                                        }) { Text(tr("تسليم")) }
                                    } else {
                                        ScreenButton(onClick = {
                                            scope.launch {
                                                withContext(Dispatchers.IO) { runCatching { markReady(bridge, order.optString("id")) } }
                                            }
                                        }) { Text(tr("تأكيد الجاهزية")) }
                                    }
                                }
                            }
                        }
                    }
                )
            }
        }
        // With exactly one device, the button goes straight to the confirmation. Otherwise,
        // including when there are no devices, it opens the picker in CLEAR mode. The icon dims to
        // 0.4 alpha when the list is empty, but the button stays enabled.
        if (HeaderPreferences.shown("clear")) IconButton(
            onClick = { if (devicesList.size == 1) clearTarget = devicesList.single() else devicePickerAction = "CLEAR" },
            modifier = Modifier.size(if (modern) 48.dp else 52.dp),
            enabled = !busy
        ) {
            Box(
                modifier = Modifier
                    .size(if (modern) 36.dp else 44.dp)
                    .background(LocalContentColor.current.copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.DeleteOutline,
                    contentDescription = tr("تفريغ سلة المنيو"),
                    modifier = Modifier.size(if (modern) 22.dp else 28.dp),
                    tint = LocalContentColor.current.copy(alpha = if (devicesList.isEmpty()) 0.4f else 1f))
            }
        }
    }
    // The FAILED value is shown as an error. Dismissing the notice clears feedback.
    feedback?.let { shown ->
        ActionResultNotice(
            text = shown.text,
            isError = shown == MenuDisplayFeedback.FAILED,
            onDismiss = { feedback = null }
        )
    }
    if (notice.isNotEmpty()) ScreenAlertDialog(onDismissRequest = { notice = "" },
        confirmButton = { TextButton(onClick = { notice = "" }) { Text(stringResource(R.string.action_ok)) } },
        text = { Text(notice) })

    // Confirming closes the dialog first by clearing clearTarget, then blocks further actions
    // through busy. A failure's message goes to notice. A successful clear shows nothing.
    clearTarget?.let { device ->
        ScreenAlertDialog(
            onDismissRequest = { clearTarget = null },
            confirmButton = {
                    ScreenButton(onClick = {
                        if (!busy) {
                            clearTarget = null
                            busy = true
                            scope.launch {
                                try {
                                    ContextCompat.startForegroundService(context, Intent(context, MenuBridgeService::class.java))
                                    // A missing id throws here and is reported through notice like
                                    // any other failure.
                                    val deviceId = device.getString("id")
                                    withContext(Dispatchers.IO) { clearDevice(bridge, deviceId) }
                                } catch (e: CancellationException) { throw e } catch (error: Exception) {
                                    notice = error.message ?: error.toString()
                                } finally {
                                    busy = false
                                }
                            }
                        }
                    }, enabled = !busy) { Text(stringResource(R.string.menu_clear_device)) }
            },
            dismissButton = { TextButton(onClick = { clearTarget = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(tr("تفريغ سلة المنيو")) },
            text = { Text(tr("تُفرغ سلة جهاز {0} دون حذف الطلبات المستلمة أو سلة الكاشير.", device.optString("name"))) }
        )
    }

    // The picker stays open after a row action. In CLEAR mode the confirmation dialog opens on top
    // of it.
    devicePickerAction?.let { action ->
        ScreenAlertDialog(
            onDismissRequest = { devicePickerAction = null },
            confirmButton = { TextButton(onClick = { devicePickerAction = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(tr("أجهزة المنيو")) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (devicesList.isEmpty()) {
                        Text(tr("لا توجد أجهزة منيو مرتبطة"))
                        TextButton(onClick = {
                            devicePickerAction = null
                            openSettings()
                        }) { Text(tr("الإعدادات")) }
                    }
                    devicesList.forEach { device ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(device.optString("name"), Modifier.weight(1f))
                            // The test tag includes the device id, and getString throws while
                            // composing if that id is absent.
                            TextButton({ if (action == "SHOW") showDevice(device) else clearTarget = device },
                                Modifier.testTag("menu-device-action-${device.getString("id")}"),
                                enabled = !busy) {
                                // In SHOW mode the label follows the device's customerDisplay
                                // flag. Either way the tap calls showDevice, which sends the same
                                // display request.
                                Text(tr(if (action == "SHOW") {
                                    if (device.optBoolean("customerDisplay")) "إخفاء السلة" else "عرض السلة"
                                } else "تفريغ السلة"))
                            }
                        }
                    }
                    // The progress bar shows while a show or clear request is in flight.
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        )
    }
}

/**
 * Reads the linked devices straight from the bridge's store.
 */
private suspend fun fetchDevices(bridge: MenuBridge) = bridge.store.devices()

/**
 * Brings the board up to date from the invoices and returns its PREPARING and READY rows; a
 * failure yields an empty board.
 */
private suspend fun fetchDeliverable(bridge: MenuBridge): List<JSONObject> = BoardRowsSync(bridge)()

private suspend fun markReady(bridge: MenuBridge, orderId: String) {
    bridge.boardSet(orderId, "READY")
}

private suspend fun deliverOrder(bridge: MenuBridge, orderId: String) {
    bridge.boardSet(orderId, "DONE")
}

/**
 * The result is the display request id, which showDevice then passes to bridge.displayResult.
 */
private suspend fun requestDevice(bridge: MenuBridge, deviceId: String): String =
    bridge.requestDisplay(deviceId)

/**
 * The returned reset version is not awaited here. Any exception reaches the caller, where the
 * clear dialog shows its message through notice.
 */
private suspend fun clearDevice(bridge: MenuBridge, deviceId: String) {
    bridge.clearDeviceCart(deviceId)
}

/**
 * The RowScope receiver lets this fill slots typed RowScope.() -> Unit, such as Material3 Button
 * content.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = { Text(tr("\u0625\u063a\u0644\u0627\u0642")) }

/**
 * With no receiver, this fits plain () -> Unit slots, such as an AlertDialog title.
 */
internal val preparingOrdersTitle: @Composable () -> Unit = { Text(tr("\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u062d\u0636\u064a\u0631")) }

internal val deliveredLabel: @Composable RowScope.() -> Unit = { Text(tr("\u062a\u0645 \u0627\u0644\u062a\u0633\u0644\u064a\u0645")) }

internal val readyLabel: @Composable RowScope.() -> Unit = { Text(tr("\u062c\u0627\u0647\u0632")) }

internal val doneLabel: @Composable RowScope.() -> Unit = { Text(tr("\u062a\u0645")) }

internal val clearCartLabel: @Composable RowScope.() -> Unit = { Text(tr("\u062a\u0641\u0631\u064a\u063a \u0627\u0644\u0633\u0644\u0629")) }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(tr("\u0625\u0644\u063a\u0627\u0621")) }

internal val newCustomerPrompt: @Composable () -> Unit = { Text(tr("\u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u0645\u0646\u064a\u0648 \u0644\u0639\u0645\u064a\u0644 \u062c\u062f\u064a\u062f\u061f")) }

/**
 * This passes the same escaped string as closeLabel through tr, so both render identical text.
 */
internal val closeTextLabel: @Composable RowScope.() -> Unit = { Text(tr("\u0625\u063a\u0644\u0627\u0642")) }

internal val selectMenuDeviceTitle: @Composable () -> Unit = { Text(tr("\u0627\u062e\u062a\u0631 \u062c\u0647\u0627\u0632 \u0627\u0644\u0645\u0646\u064a\u0648")) }

/**
 * tr runs each time this lambda composes, so the label shows whatever tr returns then.
 */
internal val menuLinkSettingsLabel: @Composable RowScope.() -> Unit = { Text(tr("\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0631\u0628\u0637 \u0627\u0644\u0645\u0646\u064a\u0648")) }
