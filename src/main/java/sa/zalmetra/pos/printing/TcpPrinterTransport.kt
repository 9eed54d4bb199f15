/*
 * Sends a print payload to a network printer over TCP on the IO dispatcher, connecting within 4000
 * ms and handing the stream's write and flush to pacedWrite.
 */
package sa.zalmetra.pos.printing

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.shared.tr

/**
 * Sends bytes to a network printer over a plain TCP socket. Returns [PrintResult] rather than
 * throwing, so connection and write errors surface as [PrintResult.Failure].
 */
class TcpPrinterTransport : PrinterTransport {

    override suspend fun send(printer: PrinterEntity, payload: ByteArray): PrintResult =
        withContext(Dispatchers.IO) {
            // Any exception from connecting, timing out or writing is caught here and mapped by
            // the fold below.
            runCatching {
                // use closes the socket whether the print succeeds or fails.
                Socket().use { socket ->
                    socket.connect(
                        InetSocketAddress(printer.address, printer.port),
                        4000,
                    )
                    socket.soTimeout = 5000
                    // The size argument never drops below 1, so an empty payload passes 1 rather
                    // than 0.
                    socket.getOutputStream().use { out ->
                        pacedWrite(
                            printer, payload, payload.size.coerceAtLeast(1),
                            { a, b, c -> out.write(a, b, c) }, { out.flush() },
                        )
                    }
                }
            }.fold(
                onSuccess = { PrintResult.Success },
                onFailure = { PrintResult.Failure(it.message ?: tr("تعذر الاتصال بطابعة الشبكة")) },
            )
        }
}
