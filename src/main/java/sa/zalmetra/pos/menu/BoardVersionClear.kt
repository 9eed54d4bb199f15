/*
 * Clears the cart of the device with this id through the bridge and returns the Long it reports.
 */
package sa.zalmetra.pos.menu

internal class BoardVersionClear(
    private val bridge: MenuBridge,
    private val id: String,
) {
    suspend operator fun invoke(): Long = bridge.clearDeviceCart(id)
}
