/*
 * The management screen of the menu: four sections chosen by chips. DEVICES pairs devices and
 * lists the linked ones with their name, mode, capabilities, customer display and cart clearing.
 * MENU and ORDERS hold the screen settings and the per-product menu options. ADVANCED starts or
 * stops the local connection, issues a one-step pairing code, unlinks every device and offers the
 * order sound and support contact. Every store call runs on the IO dispatcher through the helpers
 * beside this file.
 */
package sa.zalmetra.pos.menu

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.ui.SettingsTonalButton
import sa.zalmetra.pos.ui.SupportContact
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

/**
 * Collects device changes, bridge status and the product list. It passes the mutable states
 * devices, message, code, editing and editingOrders to the helpers beside this file, which write
 * to them. Which items the LazyColumn holds depends on the chosen section.
 */
@Composable
fun MenuSettingsPane(bridge: MenuBridge, userId: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The "appearance" preferences are read and written by MenuDesignSetting and
    // MenuNoticeSettings.
    val prefs = remember { context.getSharedPreferences("appearance", Context.MODE_PRIVATE) }
    // Uses plain remember, so the screen returns to DEVICES each time the pane leaves composition.
    var section by remember { mutableStateOf(MenuSettingsSection.DEVICES) }
    val devices = remember { mutableStateOf(emptyList<JSONObject>()) }
    val message = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Used only as a key. Each new value reloads the device list through the LaunchedEffect below.
    val deviceChanges by bridge.store.deviceChanges.collectAsState()
    val status by bridge.status.collectAsState()
    // The flow is remembered so the same query is collected across recompositions. Until its first
    // emission the product rows are empty.
    val products by remember { bridge.db.catalogDao().observeProducts() }.collectAsState(emptyList())
    val editingOrders = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<ProductEntity?>(null) }
    var unpairAll by remember { mutableStateOf(false) }
    // The chosen tone is saved only when the picker returns OK; "silent" (null) restores the default.
    val soundPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // When "silent" is picked, the extra is absent and null is passed on.
            @Suppress("DEPRECATION")
            OrderChime.setSound(context, result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI))
        }
    }
    // Runs on first composition and again whenever deviceChanges changes. A new value cancels a
    // load still running and starts another.
    LaunchedEffect(deviceChanges) { devices.value = withContext(Dispatchers.IO) { currentDevices(bridge) } }

    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MenuSettingsSection.entries.forEach { entry ->
                    SelectionChip(selected = section == entry, onClick = { section = entry }, label = { Text(tr(entry.title)) })
                }
            }
        }
        // Shown above every section, because helpers from any section write to the same message.
        if (message.value.isNotEmpty()) item { Text(message.value, color = MaterialTheme.colorScheme.error) }
        when (section) {
            MenuSettingsSection.DEVICES -> {
                item { MenuPairingSettingsCard(bridge, userId) }
                // Keyed by device id, so each card keeps its edited name and open dialogs when the
                // list reloads or reorders. getString throws if a device has no id, and Compose
                // rejects two items with the same key.
                items(devices.value, key = { it.getString("id") }) { device -> MenuDeviceCard(bridge, device, devices, message) }
            }
            MenuSettingsSection.MENU, MenuSettingsSection.ORDERS -> {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("إظهار اختصارات المنيو في الكاشير"), Modifier.weight(1f))
                        // Shared by MENU and ORDERS. The next item picks the design settings or
                        // the notice settings by section.
                        Switch(checked = MenuVisibility.shortcutsShown(), onCheckedChange = { MenuVisibility.set(context, it) })
                    }
                }
                item { if (section == MenuSettingsSection.MENU) MenuDesignSetting(prefs) else MenuNoticeSettings(prefs) }
                item { Text(tr("إعدادات الأصناف"), style = MaterialTheme.typography.titleMedium) }
                // Deleted products are left out and the rest are paired two to a row. For example,
                // five products give three rows, and the last row holds one.
                val rows = products.filterNot { it.isDeleted }.chunked(2)
                // The row gets the whole list and its index, plus editingOrders and editing, which
                // open the options dialog at the bottom of this pane.
                items(rows.size) { index -> MenuSettingsItemRow(rows, section, editingOrders, editing, index) }
            }
            MenuSettingsSection.ADVANCED -> item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(status)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("تشغيل المنيو"), Modifier.weight(1f))
                        Switch(checked = MenuVisibility.enabled, onCheckedChange = { MenuVisibility.enable(context, it) })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Starts MenuBridgeService as a foreground service; the next button stops
                        // it with stopService.
                        SettingsTonalButton(onClick = {
                            androidx.core.content.ContextCompat.startForegroundService(context, Intent(context, MenuBridgeService::class.java))
                        }) { Text(tr("تشغيل الاتصال")) }
                        SettingsTonalButton(onClick = { context.stopService(Intent(context, MenuBridgeService::class.java)) }) { Text(tr("إيقاف")) }
                    }
                    // loadPairingCode writes either the new code or a message. The copy button
                    // appears only while a code is held.
                    SettingsTonalButton(onClick = { scope.launch { loadPairingCode(bridge, code, message) } }) { Text(tr("رمز ربط جديد • صالح دقيقتين")) }
                    if (code.value.isNotEmpty()) {
                        Text(code.value, style = MaterialTheme.typography.headlineMedium)
                        SettingsTonalButton(onClick = {
                            context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("menu", code.value))
                        }) { Text(tr("نسخ رمز الربط")) }
                    }
                    SettingsTonalButton(onClick = { unpairAll = true }) { Text(tr("فصل جميع أجهزة المنيو")) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The picker opens with the current order sound already selected. Its
                        // result comes back to soundPicker above.
                        SettingsTonalButton(onClick = {
                            soundPicker.launch(
                                Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, OrderChime.sound(context)),
                            )
                        }) { Text(tr("اختيار النغمة")) }
                        SettingsTonalButton(onClick = { OrderChime.play(context, test = true) }) { Text(tr("تجربة الصوت")) }
                    }
                    SupportContact()
                }
            }
        }
    }

    // The dialog closes before the coroutine starts. unpairMenuDevice gets both code and message.
    if (unpairAll) {
        ScreenAlertDialog(
            onDismissRequest = { unpairAll = false },
            confirmButton = {
                TextButton(onClick = {
                    unpairAll = false
                    scope.launch { unpairMenuDevice(bridge, code, message) }
                }) { Text(tr("تأكيد")) }
            },
            dismissButton = { TextButton(onClick = { unpairAll = false }) { Text(tr("إلغاء")) } },
            title = { Text(tr("فصل جميع أجهزة المنيو")) },
            text = { Text(tr("ستحتاج الأجهزة إلى رمز ربط جديد للاتصال مجددًا.")) },
        )
    }
    // Shown while a product is being edited. editingOrders limits it to the ORDERS options.
    editing.value?.let { product -> MenuProductOptionsDialog(bridge, product, editingOrders.value, editing) }
}

// One linked device: its name, mode, capabilities, customer display, cart clearing and removal.
@Composable
private fun MenuDeviceCard(
    bridge: MenuBridge,
    device: JSONObject,
    devices: androidx.compose.runtime.MutableState<List<JSONObject>>,
    message: androidx.compose.runtime.MutableState<String>,
) {
    // Shows one device from the JSON snapshot loaded by the pane. Switches and chips show a change
    // only after a helper reloads devices.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the device id, so a reload of the same device keeps the text being typed. A name
    // changed elsewhere shows only when this state is created again.
    val name = remember(device.getString("id")) { mutableStateOf(device.optString("name")) }
    // Gates only the clear-cart button. It is also passed to the display and pin helpers.
    val busy = remember { mutableStateOf(false) }
    val displayNotice = remember { mutableStateOf<MenuDisplayFeedback?>(null) }
    var deleting by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }
    // Read from the snapshot, so the selected chip moves only after the list reloads.
    val mode = device.optString("mode")
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("اسم الجهاز • مثل منيو الطاولة 1")) }, singleLine = true)
        SettingsTonalButton(onClick = { scope.launch { applyDeviceChange(bridge, device, name, devices, message) } }) { Text(tr("حفظ الاسم")) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any failure shows its exception message, or an empty message when there is none.
            listOf("MENU", "INTERNAL", "STATUS", "HANDOFF", "VIEW").forEach { option ->
                SelectionChip(selected = mode == option, onClick = {
                    scope.launch { runCatching { applyOptionAndReload(option, bridge, context, device, devices) }.onFailure { message.value = it.message.orEmpty() } }
                }, label = { Text(option) })
            }
        }
        // Which switches show depends on mode: search and notes for MENU and INTERNAL, board
        // control for INTERNAL only, and customer display for MENU and VIEW. STATUS and HANDOFF
        // show only the name, mode and delete controls.
        if (mode in setOf("MENU", "INTERNAL")) {
            MenuDeviceSwitch(tr("البحث في المنيو"), device.optBoolean("searchAllowed")) { scope.launch { updateFirstCapability(bridge, device, it, devices) } }
            MenuDeviceSwitch(tr("ملاحظات الطلب"), device.optBoolean("notesAllowed")) { scope.launch { updateSecondCapability(bridge, device, it, devices) } }
        }
        if (mode == "INTERNAL") {
            MenuDeviceSwitch(tr("اعتماد الطلبات على شاشة الطلبات"), device.optBoolean("boardControl")) { scope.launch { setDeviceEnabledAndReload(bridge, device, it, devices) } }
        }
        if (mode in setOf("MENU", "VIEW")) {
            MenuDeviceSwitch(tr("عرض سلة الكاشير للعميل"), device.optBoolean("customerDisplay")) {
                scope.launch { toggleDeviceDisplay(it, context, device, busy, bridge, devices, displayNotice) }
            }
            // Pinning is offered only while customer display is on in the loaded snapshot.
            if (device.optBoolean("customerDisplay")) {
                MenuDeviceSwitch(tr("تثبيت سلة الكاشير"), device.optBoolean("cashierCartPinned")) {
                    scope.launch { pinCartDevice(busy, bridge, device, it, devices, message) }
                }
            }
            displayNotice.value?.let { Text(it.text) }
            SettingsTonalButton(onClick = { clearing = true }, enabled = !busy.value) { Text(tr("تفريغ سلة المنيو • عميل جديد")) }
        }
        SettingsTonalButton(onClick = { deleting = true }) {
            Text(tr("حذف الجهاز وإلغاء ارتباطه"), color = MaterialTheme.colorScheme.error)
        }
    }
    if (deleting) {
        // Remembered inside the if, so it is forgotten when the dialog closes and created again
        // from device the next time.
        val target = remember { mutableStateOf<JSONObject?>(device) }
        ScreenAlertDialog(
            onDismissRequest = { deleting = false },
            confirmButton = {
                TextButton(onClick = {
                    deleting = false
                    scope.launch { deleteDevice(bridge, device, devices, target, message) }
                }) { Text(tr("تأكيد إلغاء الارتباط")) }
            },
            dismissButton = { TextButton(onClick = { deleting = false }) { Text(tr("إلغاء")) } },
            text = { Text(tr("حذف الجهاز وإلغاء ارتباطه؟")) },
        )
    }
    if (clearing) {
        ScreenAlertDialog(
            onDismissRequest = { clearing = false },
            confirmButton = {
                TextButton(onClick = {
                    clearing = false
                    busy.value = true
                    scope.launch { emptyDeviceBasket(context, device, bridge, message, busy) }
                }) { Text(tr("تأكيد التفريغ")) }
            },
            dismissButton = { TextButton(onClick = { clearing = false }) { Text(tr("إلغاء")) } },
            text = { Text(tr("تفريغ سلة هذا الجهاز؟")) },
        )
    }
}

/**
 * Stateless: the switch shows whatever checked the caller passes. For the device switches, a
 * toggle appears only once devices reloads.
 */
@Composable
private fun MenuDeviceSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// The menu options of one product: from ORDERS only its availability, from MENU also its
// visibility, promotion flag and description.
@Composable
private fun MenuProductOptionsDialog(
    bridge: MenuBridge,
    product: ProductEntity,
    ordersOnly: Boolean,
    editing: androidx.compose.runtime.MutableState<ProductEntity?>,
) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf("") }
    // Null until the load for this product finishes. Keying on product.id starts over when a
    // different product is edited.
    var options by remember(product.id) { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(product.id) { options = withContext(Dispatchers.IO) { loadMenuOptions(bridge, product) } }
    // Nothing is shown until the options have loaded.
    val current = options ?: return
    // The edit fields are keyed on the loaded object, so a fresh load resets them.
    var available by remember(current) { mutableStateOf(current.optBoolean("available", true)) }
    var visible by remember(current) { mutableStateOf(current.optBoolean("visible", true)) }
    var promo by remember(current) { mutableStateOf(current.optBoolean("promo", false)) }
    var description by remember(current) { mutableStateOf(current.optString("description")) }
    // Saving writes a copy of the loaded options, so keys this dialog doesn't edit are kept. The
    // description is trimmed, and the dialog doesn't close itself.
    ScreenAlertDialog(
        onDismissRequest = { editing.value = null },
        confirmButton = {
            TextButton(onClick = {
                val json = JSONObject(current.toString()).put("available", available).put("visible", visible).put("promo", promo).put("description", description.trim())
                scope.launch { saveMenuOptions(bridge, product, json, editing, error) }
            }) { Text(tr("حفظ")) }
        },
        dismissButton = { TextButton(onClick = { editing.value = null }) { Text(tr("إلغاء")) } },
        title = { Text(product.nameAr) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                MenuDeviceSwitch(tr("متاح للطلب"), available) { available = it }
                // In orders-only mode these fields are hidden, but saving still writes visible,
                // promo and the trimmed description as they were loaded.
                if (!ordersOnly) {
                    MenuDeviceSwitch(tr("ظاهر في المنيو"), visible) { visible = it }
                    MenuDeviceSwitch(tr("عرض ترويجي"), promo) { promo = it }
                    OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text(tr("الوصف والتفاصيل")) })
                }
                // The error text comes only from saveMenuOptions; a failed load shows no dialog at
                // all.
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
