/*
 * Calls revokeAll on the bridge's store, synchronously on the caller's thread.
 */
package sa.zalmetra.pos.menu

internal fun revokeStoreAccess(bridge: MenuBridge) {
    bridge.store.revokeAll()
}
