/*
 * Fills the settings card's state with the bridge's stored device count and its menu device limit.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun menuPairingSettingsCardLoad(
    bridge: MenuBridge,
    count: MutableIntState,
    trustedDeviceLimit: MutableState<Int?>,
) {
    count.intValue = bridge.store.deviceCount()
    trustedDeviceLimit.value = bridge.menuDeviceLimit()
}
