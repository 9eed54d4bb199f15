/*
 * Shows a settings card with how many menu devices are paired against the licensed limit, plus a
 * button that opens the pairing dialog. The store's device-change value keys an effect that
 * rereads the limit setting and the registered-device count on the IO dispatcher into remembered
 * state, and the card redraws from that state. The dialog stays open while a remembered flag is
 * set, and its dismiss callback clears that flag.
 */
package sa.zalmetra.pos.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.shared.tr

@Composable
fun MenuPairingSettingsCard(
    bridge: MenuBridge,
    userId: String?
) {
    val deviceChanges by bridge.store.deviceChanges.collectAsState()
    // Before the first load finishes, the limit is null and the count is 0, so the card briefly
    // shows the no-limit text with zero devices.
    val deviceCount = remember { mutableIntStateOf(0) }
    val deviceLimit = remember { mutableStateOf<Int?>(null) }
    val showDialog = remember { mutableStateOf(false) }

    // Reload the device limit and the paired device count whenever the devices change.
    LaunchedEffect(deviceChanges) {
        withContext(Dispatchers.IO) {
            // A null limit selects the no-limit status branch below.
            menuPairingSettingsCardLoad(bridge, deviceCount, deviceLimit)
        }
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val limit = deviceLimit.value
        val count = deviceCount.intValue
        val status: String = if (limit == null) {
            tr("مرتبط: {0} • العدد غير محدد في الرخصة القديمة", count)
        } else {
            // The available figure is clamped at zero, so a limit of 5 with 7 paired devices shows
            // 0 rather than -2.
            tr("المسموح: {0} • المرتبط: {1} • المتاح: {2}", limit, count, (limit - count).coerceAtLeast(0))
        }
        Text(status, modifier = Modifier.testTag("menu-device-capacity"), style = MaterialTheme.typography.bodyMedium)
        // The warning appears only when the count is strictly above the limit; a count equal to
        // the limit shows none.
        if (limit != null && count > limit) {
            val warning: String = tr("العدد يتجاوز الحد الجديد؛ افصل الأجهزة التي لا تحتاجها قبل ربط جهاز جديد. لا تُحذف طلباتها السابقة.")
            Text(warning, color = MaterialTheme.colorScheme.error)
        }
        Button(
            onClick = { showDialog.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("menu-add-device"),
            enabled = userId != null && bridge.canPairDevices()
        ) {
            Text(tr("إضافة جهاز"))
        }
    }
    // The userId check is repeated here so the dialog, which takes a non-null id, never opens
    // without one.
    if (showDialog.value && userId != null) {
        MenuPairingDialog(bridge, userId, { showDialog.value = false })
    }
}
