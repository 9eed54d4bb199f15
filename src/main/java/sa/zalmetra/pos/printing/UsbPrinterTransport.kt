/*
 * Sends a raw print payload to a USB printer on the IO dispatcher and reports the outcome as a
 * PrintResult instead of throwing. send finds the device, asks for access through
 * requestUsbPermission when needed, picks an interface with a bulk OUT endpoint, claims it and
 * writes through pacedWrite. Open, claim, release and close are nested so each step is undone even
 * when a later one fails.
 */
package sa.zalmetra.pos.printing

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.shared.tr

class UsbPrinterTransport(private val context: Context) : PrinterTransport {
    override suspend fun send(printer: PrinterEntity, payload: ByteArray): PrintResult = withContext(Dispatchers.IO) {
        runCatching {
            val manager = context.getSystemService(UsbManager::class.java)
            // printer.address matches either the device name or a "vendorId:productId" string of
            // decimal ids, such as "1234:5678"; if several devices match, the first in deviceList
            // wins.
            val device = manager.deviceList.values.firstOrNull { candidate ->
                candidate.deviceName == printer.address ||
                    "${candidate.vendorId}:${candidate.productId}" == printer.address
            } ?: error(tr("طابعة USB غير متصلة"))
            if (!manager.hasPermission(device)) {
                // Suspends until the user answers the system permission dialog; a refusal becomes
                // a Failure through require.
                val granted = requestUsbPermission(manager, device)
                require(granted) { tr("لم يتم السماح بالوصول إلى طابعة USB") }
            }
            // Prefer printer-class interfaces that expose a bulk OUT endpoint.
            val usbInterface = (0 until device.interfaceCount)
                .map { device.getInterface(it) }
                .sortedByDescending { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
                .firstOrNull { iface ->
                    (0 until iface.endpointCount).any {
                        // Sorting descending on a Boolean puts printer-class interfaces first, and
                        // the stable sort keeps device order among the rest.
                        val endpoint = iface.getEndpoint(it)
                        endpoint.direction == UsbConstants.USB_DIR_OUT &&
                            endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                    }
                } ?: error(tr("لم يتم العثور على منفذ طباعة USB"))
            // first cannot fail here because the interface was chosen only if it has a bulk OUT
            // endpoint.
            val outEndpoint = (0 until usbInterface.endpointCount)
                .map { usbInterface.getEndpoint(it) }
                .first {
                    it.direction == UsbConstants.USB_DIR_OUT &&
                        it.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                }
            val connection = requireNotNull(manager.openDevice(device)) { tr("تعذر فتح طابعة USB") }
            try {
                // Passing true forces the claim, detaching a kernel driver that holds the
                // interface.
                require(connection.claimInterface(usbInterface, true)) { tr("تعذر حجز منفذ USB") }
                try {
                    pacedWrite(printer, payload, 16 * 1024, { chunk, offset, length ->
                        var sent = 0
                        var stalls = 0
                        // Retry short writes; give up after three consecutive empty transfers.
                        while (sent < length) {
                            // Each call may send part of the range, within a 5000 ms timeout; for
                            // example, a 16384-byte range written as 8192 plus 8192 finishes in
                            // two calls.
                            val wrote = connection.bulkTransfer(
                                outEndpoint,
                                chunk,
                                offset + sent,
                                length - sent,
                                5_000,
                            )
                            if (wrote > 0) {
                                sent += wrote
                                // Resetting the counter means only three non-positive results in a
                                // row abort the job, not three in total.
                                stalls = 0
                            } else if (++stalls >= 3) {
                                throw IllegalArgumentException(tr("انقطع إرسال بيانات الطباعة"))
                            }
                        }
                    })
                } finally {
                    connection.releaseInterface(usbInterface)
                }
            } finally {
                connection.close()
            }
        }.fold(
            onSuccess = { PrintResult.Success },
            onFailure = { PrintResult.Failure(it.message ?: tr("تعذر الطباعة عبر USB")) },
        )
    }

    private suspend fun requestUsbPermission(manager: UsbManager, device: UsbDevice): Boolean =
        suspendCancellableCoroutine { continuation ->
            val action = "${context.packageName}.USB_PERMISSION.${device.deviceId}"
            // The device id is both the request code and part of the action, so requests for
            // different devices neither replace nor resume each other.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                device.deviceId,
                Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    // The isActive check stops a second resume after cancellation or a repeated
                    // broadcast.
                    if (intent.action != action || !continuation.isActive) return
                    runCatching { receiverContext.unregisterReceiver(this) }
                    // The answer is read back from UsbManager rather than from the intent extras.
                    continuation.resume(manager.hasPermission(device))
                }
            }
            // Registered before requestPermission so the reply cannot arrive unheard; not
            // exported, and the intent targets only this package.
            androidx.core.content.ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(action),
                androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            continuation.invokeOnCancellation {
                // runCatching absorbs the error if onReceive already unregistered the receiver.
                runCatching { context.unregisterReceiver(receiver) }
            }
            manager.requestPermission(device, pendingIntent)
        }
}
