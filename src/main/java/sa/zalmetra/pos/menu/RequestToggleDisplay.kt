/*
 * Forwards one device id's display toggle to the bridge, returning its reply.
 */
package sa.zalmetra.pos.menu

private suspend fun requestToggleDisplay(bridge: MenuBridge, id: String): String =
    bridge.toggleDisplay(id)
