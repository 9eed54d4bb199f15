/*
 * Contract for sending an encoded byte payload to a stored printer and getting a PrintResult back.
 */
package sa.zalmetra.pos.printing

import sa.zalmetra.pos.data.PrinterEntity

interface PrinterTransport {
    suspend fun send(printer: PrinterEntity, payload: ByteArray): PrintResult
}
