/*
 * Sends raw print bytes to a printer through the TCP, Bluetooth or USB transport chosen by its
 * transport field. A per-printer mutex is held for the whole send, so concurrent jobs to one
 * device never interleave their bytes.
 */
package sa.zalmetra.pos.printing

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.shared.tr

class PrinterGateway(context: Context) {
    private val transports: Map<String, PrinterTransport> = mapOf(
        "TCP" to TcpPrinterTransport(),
        "BLUETOOTH" to BluetoothPrinterTransport(context.applicationContext),
        "USB" to UsbPrinterTransport(context.applicationContext),
    )

    suspend fun send(printer: PrinterEntity, payload: ByteArray): PrintResult {
        val key = "${printer.transport.uppercase()}:${printer.address}:${printer.port}"
        // getOrPut on a ConcurrentHashMap inserts through putIfAbsent, so callers racing on the
        // same key end up sharing one Mutex.
        val lock = locks.getOrPut(key) { Mutex() }
        return lock.withLock {
            // An unknown transport name yields a non-retryable Failure.
            transports[printer.transport.uppercase(Locale.ROOT)]?.send(printer, payload)
                ?: PrintResult.Failure(tr("نوع اتصال الطابعة غير مدعوم: {0}", printer.transport), retryable = false)
        }
    }

    companion object {
        // One lock per transport, address and port, so jobs to the same printer run one at a time.
        private val locks = ConcurrentHashMap<String, Mutex>()
    }
}
