/*
 * Sends a print payload to a paired printer over a Bluetooth RFCOMM socket on the IO dispatcher,
 * using either the profile's paced writer or fixed 2048-byte chunks. Any exception becomes a
 * PrintResult.Failure carrying its message, while a completed write and drain yields Success.
 */
package sa.zalmetra.pos.printing

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.shared.tr

/**
 * Bluetooth printing over RFCOMM (serial port profile).
 *
 *  - Discovery is cancelled before connecting.
 *  - Writes go out in 2048-byte chunks, with a flush and a short pause
 *    every 8192 bytes, unless the printer profile asks for paced writes.
 *  - After writing, the connection stays open for a size-scaled drain time.
 */
class BluetoothPrinterTransport(private val context: Context) : PrinterTransport {

    @SuppressLint("MissingPermission")
    override suspend fun send(printer: PrinterEntity, payload: ByteArray): PrintResult =
        withContext(Dispatchers.IO) {
            // Every thrown error, including the missing-adapter error below, is turned into a
            // Failure, and a null message falls back to the translated connection-failure text.
            runCatching {
                val adapter = context.getSystemService(BluetoothManager::class.java).adapter
                    ?: error(tr("البلوتوث غير متاح"))
                val device = adapter.getRemoteDevice(printer.address)
                // This is the standard Serial Port Profile service UUID.
                val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                // Discovery is cancelled first because an active scan competes with the connection
                // for the radio.
                adapter.cancelDiscovery()

                // The use blocks close both the stream and the socket even when a write throws.
                connectRfcomm(device, uuid).use { socket ->
                    socket.outputStream.use { out ->
                        // Profile-paced writes, or the default fast path with
                        // periodic flush/yield.
                        if (PrinterProfile.find(printer.profileId).chunkBytes > 0) {
                            pacedWrite(printer, payload, 2048, out::write, out::flush)
                        } else {
                            var offset = 0
                            while (offset < payload.size) {
                                val end = minOf(offset + 2048, payload.size)
                                out.write(payload, offset, end - offset)
                                offset = end
                                // Because 2048 divides 8192, this fires after every fourth chunk.
                                // A 20000-byte payload pauses at 8192 and 16384, but never after
                                // the final chunk, since offset then equals the size.
                                if (offset % 8192 == 0 && offset < payload.size) {
                                    out.flush()
                                    delay(20)
                                }
                            }
                            out.flush()
                        }
                        // Drain: give the printer buffer time to clock out,
                        // scaled to size.
                        val drainMs = (800L + payload.size / 32L).coerceAtMost(3000L)
                        // The socket stays open during the drain. For example, 32000 bytes gives
                        // 800 + 1000 = 1800 ms, and payloads of 70400 bytes or more reach the 3000
                        // ms cap.
                        delay(drainMs)
                    }
                }
                PrintResult.Success
            }.getOrElse { PrintResult.Failure(it.message ?: tr("تعذر الاتصال بطابعة البلوتوث")) }
        }
}
