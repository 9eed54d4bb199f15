/*
 * Shows orders that arrive through a menu bridge on a point-of-sale screen and lets the cashier
 * review or reject them. MenuOrdersPane owns the state. It reloads the order list and a
 * device-name map in a loop keyed on the archive toggle, then passes them to MenuOrdersColumns.
 * MenuOrdersColumns splits orders by source into a staff line and a customer line and lays those
 * out according to the available width. MenuOrdersList renders one line as a lazy list, and
 * MenuOrderCard renders a single JSON order. Review goes straight to the caller's importOrder;
 * rejection goes through the bridge, and one busy id disables every action button until it
 * finishes.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.printing.paymentLabel
import sa.zalmetra.pos.ui.InterfaceBoxWithConstraints
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.ServiceTypes
import sa.zalmetra.shared.localizedName
import sa.zalmetra.shared.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * importOrder receives the full order JSON when the cashier taps review. The pane does not change
 * or remove the order itself in that case; only the next poll reflects any change.
 */
@Composable
fun MenuOrdersPane(
    bridgeOverride: MenuBridge? = null,
    importOrder: (JSONObject) -> Unit,
) {
    val context: Context = LocalContext.current
    // Without an override, the bridge comes from the application container, which requires the
    // application context to be a SmcoPosApplication or the cast throws.
    val menuBridge = bridgeOverride
        ?: (context.applicationContext as SmcoPosApplication).container.menuBridge
    // Saved across configuration changes. It selects whether the bridge loads new orders or
    // archived ones.
    val archiveState = rememberSaveable { mutableStateOf(false) }
    var archive by archiveState
    // Keyed on archive, so flipping the toggle resets the list to empty until the restarted poll
    // fills it, instead of showing the previous tab's orders under the new chip.
    var orders by remember(archive) { mutableStateOf(emptyList<JSONObject>()) }
    var names by remember { mutableStateOf(emptyMap<String, String>()) }
    // Holds only the rejection failure message. It is cleared when the next rejection starts, not
    // by a successful poll.
    var error by remember { mutableStateOf("") }
    // Holds only the polling failure message. Each successful load clears it.
    var loadError by remember { mutableStateOf("") }
    // Id of the order whose rejection is in flight, or null. Any non-null value disables the
    // review and reject buttons on every card.
    var busy by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Polls the bridge every 1.5 s while the pane is shown.
    LaunchedEffect(menuBridge, archive) {
        // The loop ends only when the effect is cancelled, that is when the pane leaves
        // composition or when menuBridge or archive changes. The restarted effect loads the new
        // list at once, without waiting for the delay.
        while (true) {
            try {
                // loadOrders yields a pair: the orders first, then a map from device id to display
                // name that the list uses for each card. It runs on the IO dispatcher so the loop
                // does not block the UI thread.
                val fetched = withContext(Dispatchers.IO) { loadOrdersAndDevices(menuBridge, archiveState) }
                orders = fetched.first
                names = fetched.second
                loadError = ""
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                loadError = tr("تعذر تحديث قائمة الطلبات")
            }
            delay(1500)
        }
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("طلبات المنيو"),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // Counts every order in the current tab, staff and customer lines together.
            Text(tr("{0} طلب", orders.size), style = MaterialTheme.typography.labelLarge)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SelectionChip(
                selected = !archive,
                onClick = { archive = false },
                label = { Text(tr("الجديدة")) },
            )
            SelectionChip(
                selected = archive,
                onClick = { archive = true },
                label = { Text(tr("الأرشيف")) },
            )
        }
        if (error.isNotEmpty()) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        if (loadError.isNotEmpty()) {
            Text(loadError, color = MaterialTheme.colorScheme.error)
        }
        MenuOrdersColumns(
            orders = orders,
            names = names,
            busy = busy != null,
            modifier = Modifier.weight(1f),
            review = { importOrder(it) },
            // Only one rejection runs at a time; the order id marks the pane busy.
            reject = { order ->
                if (busy == null) {
                    // The id is recorded before the coroutine starts, so a second tap during the
                    // request finds busy set and does nothing.
                    busy = order.getString("id")
                    error = ""
                    scope.launch {
                        // runCatching wraps the whole call, so any exception from the bridge ends
                        // up as the error message instead of crashing the scope.
                        runCatching { withContext(Dispatchers.IO) { menuBridge.mark(order.getString("id"), "REJECTED") } }
                            .onSuccess { orders = orders.filterNot { it.optString("id") == order.optString("id") } }
                            .onFailure { error = tr("تعذر رفض الطلب") }
                        // Cleared after either outcome, which re-enables the buttons on all cards.
                        busy = null
                    }
                }
            },
        )
    }
}

// From 840dp up the staff and customer lines sit side by side; narrower panes stack
// them and switch between the two with chips.
@Composable
fun MenuOrdersColumns(
    orders: List<JSONObject>,
    names: Map<String, String> = emptyMap(),
    busy: Boolean = false,
    modifier: Modifier = Modifier,
    review: (JSONObject) -> Unit,
    reject: (JSONObject) -> Unit,
) {
    // Which line shows when the two are stacked. It only switches on its own when one
    // line empties while the other still has orders.
    var wantsStaff by rememberSaveable { mutableStateOf(true) }
    // Only a source of exactly "INTERNAL" counts as staff. Anything else, including a missing
    // source, goes to the customer line. Both lines sort oldest first by created, and a missing
    // timestamp reads as 0 and sorts to the top.
    val staff = orders.filter { it.optString("source") == "INTERNAL" }
        .sortedBy { it.optLong("created") }
    val customers = orders.filter { it.optString("source") != "INTERNAL" }
        .sortedBy { it.optLong("created") }
    // Keyed on the two emptiness flags, so the effect runs only when a line crosses between empty
    // and non-empty, not on every poll. For example, if staff drops from 2 orders to 0 while
    // customers has 1, wantsStaff becomes false. If both lines are empty or both are filled, the
    // choice is left as it is.
    LaunchedEffect(staff.isEmpty(), customers.isEmpty()) {
        when {
            staff.isEmpty() && customers.isNotEmpty() -> wantsStaff = false
            customers.isEmpty() && staff.isNotEmpty() -> wantsStaff = true
        }
    }
    InterfaceBoxWithConstraints(modifier.fillMaxWidth()) {
        // maxWidth comes from the constraints scope of InterfaceBoxWithConstraints and is the
        // width actually given to this box.
        if (maxWidth >= 840.dp) {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights give each line half of the row, and each list fills the full
                // height.
                MenuOrdersList(staff, names, busy, Modifier.weight(1f).fillMaxHeight(),
                    review, reject, staffMode = true)
                MenuOrdersList(customers, names, busy, Modifier.weight(1f).fillMaxHeight(),
                    review, reject, staffMode = false)
            }
        } else {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The counts in the chip labels let the cashier see orders waiting in the
                    // hidden line.
                    SelectionChip(
                        selected = wantsStaff,
                        onClick = { wantsStaff = true },
                        label = { Text("${tr("طلبات الموظفين")} (${staff.size})") },
                    )
                    SelectionChip(
                        selected = !wantsStaff,
                        onClick = { wantsStaff = false },
                        label = { Text("${tr("طلبات العملاء")} (${customers.size})") },
                    )
                }
                // staffMode follows the chip choice, so the list header names the line that is
                // actually shown.
                MenuOrdersList(
                    if (wantsStaff) staff else customers,
                    names, busy, Modifier.weight(1f).fillMaxWidth(),
                    review, reject, staffMode = wantsStaff,
                )
            }
        }
    }
}

/**
 * Renders one line as a fixed header with the line's name and count, above a scrolling list that
 * takes the remaining height.
 */
@Composable
private fun MenuOrdersList(
    list: List<JSONObject>,
    names: Map<String, String>,
    busy: Boolean,
    modifier: Modifier,
    review: (JSONObject) -> Unit,
    reject: (JSONObject) -> Unit,
    staffMode: Boolean,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    tr(if (staffMode) "طلبات الموظفين" else "طلبات العملاء"),
                    fontWeight = FontWeight.Bold,
                )
                Text("${list.size}", fontWeight = FontWeight.Bold)
            }
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty line shows a placeholder row. Otherwise items would add nothing, and only
            // the header would show.
            if (list.isEmpty()) {
                item {
                    Text(tr("لا توجد طلبات في المنيو حالياً"))
                }
            }
            // Items are keyed by order id, so cards keep their identity and their expanded state
            // when a poll reorders the list. An order without an id makes getString throw here.
            items(list, key = { it.getString("id") }) { order ->
                MenuOrderCard(
                    order = order,
                    busy = busy,
                    deviceName = names[order.optString("deviceId")] ?: order.optString("deviceName"),
                    review = { review(order) },
                    reject = { reject(order) },
                )
            }
        }
    }
}

@Composable
fun MenuOrderCard(
    order: JSONObject,
    busy: Boolean = false,
    deviceName: String = order.optString("deviceName"),
    review: () -> Unit,
    reject: () -> Unit,
) {
    // The expanded flag is saved under the order id, so it survives recomposition and
    // configuration changes and does not leak onto another order that takes this slot.
    var expanded by rememberSaveable(order.getString("id")) { mutableStateOf(false) }
    // getJSONArray throws if the order has no items array, so every order reaching this card must
    // carry one.
    val items = order.getJSONArray("items")
    val sourceLabel = if (order.optString("source") == "INTERNAL") "الموظف" else "المنيو"
    // Any status other than NEW, SEEN or TRANSFERRED, including a missing one, shows as rejected.
    val statusLabel = when (order.optString("status")) {
        "NEW" -> "جديد"
        "SEEN" -> "تمت المراجعة"
        "TRANSFERRED" -> "نُقل للسلة"
        else -> "مرفوض"
    }
    Card(Modifier.fillMaxWidth().testTag("menu-order-${order.getString("id")}")) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.primaryContainer) {
                    Text(tr(sourceLabel), Modifier.padding(horizontal = 8.dp, vertical = 4.dp), fontWeight = FontWeight.Bold)
                }
                Text(
                    deviceName,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(tr(statusLabel), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            }
            // The receipt number makes the order identifiable on the screen itself.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    Modifier.testTag("menu-order-number-${order.getString("id")}"),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.primary,
                ) {
                    // optInt gives 0 for a missing receipt number, so only a positive number is
                    // shown. Otherwise the first 8 characters of the id identify the order.
                    Text(
                        order.optInt("receiptNumber")
                            .takeIf { it > 0 }?.toString()
                            ?: order.getString("id").take(8),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Review is offered only for NEW and SEEN orders. A transferred or rejected order
                // shows its number without the button.
                if (order.optString("status") in setOf("NEW", "SEEN")) {
                    ScreenButton(
                        onClick = review,
                        modifier = Modifier
                            .heightIn(min = 44.dp)
                            .testTag("menu-order-review-${order.getString("id")}"),
                        enabled = !busy,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(tr("مراجعة وإتمام"))
                    }
                }
            }
            // The service is shown only when the cashier will not be asked to pick it.
            val orderDetails = buildList {
                val shift = order.optString("receiptShift")
                if (shift.isNotBlank()) add(tr("مناوبة {0}", shift))
                // optBoolean reads a missing flag as false, so the service is shown unless the
                // order explicitly asks the cashier to choose it.
                if (!order.optBoolean("cashierSelectType")) {
                    add(
                        order.optString("serviceLabel").ifBlank {
                            tr(ServiceTypes.defaultName(order.optString("type")))
                        },
                    )
                }
                val table = order.optString("table")
                if (table.isNotBlank()) add(table)
                val created = order.optLong("created")
                // created is treated as epoch milliseconds and formatted as hours and minutes in
                // the device's locale and time zone. A value of 0 or below, such as a missing
                // field, adds nothing.
                if (created > 0) add(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(created)))
            }
            if (orderDetails.isNotEmpty()) {
                Text(
                    orderDetails.joinToString(" • "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HorizontalDivider()
            // Collapsed cards show at most 3 items. With 5 items, 3 rows appear and the note below
            // reports the 2 remaining.
            val visibleItems = if (expanded) items.length() else minOf(3, items.length())
            for (index in 0 until visibleItems) {
                val item = items.getJSONObject(index)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        localizedName(item.getString("name"), item.optString("nameEn")),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // getInt throws if an item lacks a quantity, unlike the optional name fields.
                    Text("× ${item.getInt("quantity")}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                }
                if (expanded) {
                    // Per-item choice notes appear only in the expanded view.
                    if (item.optString("choiceNotes").isNotBlank()) {
                        Text(item.getString("choiceNotes"), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (!expanded && items.length() > 3) {
                Text(tr("و{0} أصناف أخرى", items.length() - 3), style = MaterialTheme.typography.bodySmall)
            }
            // getLong throws if the order has no total. The amount is formatted through Money.
            Text(tr("الإجمالي: {0}", Money(order.getLong("total")).format()), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // A payment claim is used only when its collected flag is true. Otherwise the card
            // shows no claim box and no collection reference.
            val claim = order.optJSONObject("paymentClaim")?.takeIf { it.optBoolean("collected") }
            if (claim != null) {
                Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.errorContainer) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            tr(
                                "إقرار تحصيل: {0} • {1}",
                                paymentLabel(claim.optString("method")),
                                Money(claim.optLong("amount")).format(),
                            ),
                            fontWeight = FontWeight.Bold,
                        )
                        // This warning is why the box uses the error container colour: the payment
                        // may already have been taken.
                        Text(tr("لا تطلب الدفع مرة أخرى قبل مراجعة الإقرار مع الموظف."), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            val orderNotes = order.optString("notes")
            // Collapsed cards only say that notes exist. The full text appears once the card is
            // expanded.
            if (orderNotes.isNotBlank()) {
                Text(
                    if (expanded) order.getString("notes") else tr("يوجد ملاحظات على الطلب"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (expanded) {
                // The collection reference shows only when the card is expanded, a collected claim
                // exists, and the reference is not blank.
                claim?.optString("reference")?.takeIf { it.isNotBlank() }?.let {
                    Text(tr("مرجع التحصيل: {0}", it), style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Toggling here changes only this card's saved expanded flag. It never calls back
                // into the pane.
                TextButton(
                    onClick = { expanded = !expanded },
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) {
                    Text(tr(if (expanded) "إخفاء التفاصيل" else "عرض كل الأصناف والتفاصيل"))
                }
                // Reject follows the same status rule as review and is disabled while any
                // rejection is in flight.
                if (order.optString("status") in setOf("NEW", "SEEN")) {
                    TextButton(
                        onClick = reject,
                        enabled = !busy,
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) { Text(tr("رفض")) }
                }
            }
        }
    }
}
