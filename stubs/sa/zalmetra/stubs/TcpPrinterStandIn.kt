/*
 * Stand-in for a network (TCP/9100) receipt printer that TcpPrinterTransport writes to: it listens
 * on loopback, accepts each connection, reads the ESC/POS bytes until the sender closes, and keeps
 * every connection's bytes in order so a test can read back what was printed. Point a printer at it
 * by saving PrinterEntity(transport = "TCP", address = "127.0.0.1", port = standIn.port).
 */
package sa.zalmetra.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class TcpPrinterStandIn : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val jobs = LinkedBlockingQueue<ByteArray>()

    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "tcp-printer-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use { jobs.put(it.getInputStream().readBytes()) }
            }
        }
    }

    /** The bytes of the next connection, waiting up to [seconds] for it; null when none came. */
    fun nextJob(seconds: Long = 10): ByteArray? = jobs.poll(seconds, TimeUnit.SECONDS)

    override fun close() = server.close()
}
