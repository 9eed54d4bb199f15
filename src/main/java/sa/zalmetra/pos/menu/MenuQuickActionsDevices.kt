/*
 * Invoking an instance suspends until the bridge's store hands back its device JSON objects.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

// Snapshot of the attached devices from the bridge's store.
internal class MenuQuickActionsDevices(
    private val bridge: MenuBridge,
) {
    suspend operator fun invoke(): List<JSONObject> = bridge.store.devices()
}
