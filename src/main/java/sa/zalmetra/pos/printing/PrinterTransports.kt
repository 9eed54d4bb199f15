/*
 * pacedWrite splits a payload into chunks whose size and pause come from the printer's profile.
 * connectRfcomm opens a Bluetooth SPP socket by trying several socket factories in turn.
 */
package sa.zalmetra.pos.printing

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.delay
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.shared.tr

suspend fun pacedWrite(printer: PrinterEntity, payload: ByteArray, defaultChunk: Int, write: (ByteArray, Int, Int) -> Unit, flush: () -> Unit = {}) {
    val profile = PrinterProfile.find(printer.profileId)
    // The profile's chunk size takes priority; GENERIC has none, so it uses the caller's
    // defaultChunk.
    val size = if (profile.chunkBytes > 0) profile.chunkBytes else defaultChunk
    var offset = 0
    while (offset < payload.size) {
        val count = min(size, payload.size - offset)
        write(payload, offset, count)
        offset += count
        // The pause happens only between chunks. For example, 2500 bytes in 1024-byte chunks is
        // written as 1024, 1024 and 452 bytes, with a flush and a wait after each of the first
        // two.
        if (profile.pauseMs > 0 && offset < payload.size) {
            flush()
            delay(profile.pauseMs)
        }
    }
    flush()
}

internal fun connectRfcomm(device: BluetoothDevice, spp: UUID): BluetoothSocket {
    var lastError: Exception? = null
    // The factories are tried in order: secure, insecure, then reflective channel 1. A factory
    // that throws is skipped, and a socket that fails to connect is closed and its error kept.
    listOf<() -> BluetoothSocket>(
        { device.createRfcommSocketToServiceRecord(spp) },
        { device.createInsecureRfcommSocketToServiceRecord(spp) },
        { device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 1) as BluetoothSocket }
    ).forEach { factory ->
        val socket = runCatching(factory).getOrNull() ?: return@forEach
        try {
            socket.connect()
            return socket
        } catch (e: Exception) {
            lastError = e
            runCatching { socket.close() }
        }
    }
    // Rethrows the last connect error, or an IOException if no factory produced a socket.
    throw lastError ?: IOException(tr("تعذر الاتصال بطابعة البلوتوث"))
}
