/*
 * Drives the app's InvoicePrinter end to end. Each test seeds a completed sale through the
 * container database's DAOs, points printers at a loopback TcpPrinterStandIn (or at Robolectric's
 * Bluetooth and USB shadows), prints, and inspects the bytes that arrived. printedRaster pulls the
 * GS v 0 image out of a job, readQr scans that image back with ZXing, and job() reads a print_jobs
 * row's status and attempt count for one kind. Sales go through enqueueSale with a main-looper
 * callback, and other prints call the suspend methods inside io().
 */
package sa.zalmetra.pos.printing

import android.bluetooth.BluetoothManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.PrintRouteEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SalesInvoiceLineEntity
import sa.zalmetra.pos.data.SalesPaymentEntity
import sa.zalmetra.pos.data.SalesReturnEntity
import sa.zalmetra.pos.data.SalesReturnLineEntity
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.stubs.TcpPrinterStandIn

/** Receipts through the app's InvoicePrinter, printed to the loopback TCP printer. */
@RunWith(RobolectricTestRunner::class)
class InvoicePrinterTest {
    private val app = ApplicationProvider.getApplicationContext<SmcoPosApplication>()
    /**
     * The same database the container's invoicePrinter uses, so rows seeded here are what it
     * prints.
     */
    private val db = app.container.database
    /**
     * A new printer socket for each test instance, closed in tearDown.
     */
    private val printerStandIn = TcpPrinterStandIn()

    @After fun tearDown() { printerStandIn.close() }

    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    private fun cashier(id: String = "cashier", port: Int = printerStandIn.port, drawer: String = "PIN2") =
        PrinterEntity(id, "Front", "CASHIER", "TCP", "127.0.0.1", port, drawerMode = drawer, autoOpenDrawer = true)

    /** A completed cash sale of one tea (category hot), saved through the DAOs as checkout leaves it. */
    private suspend fun seedSale(invoiceId: String = "i1", fiscalMode: String? = null) {
        // The admin u1 holds "*", which covers the reprint, English copy and drawer commands used
        // below.
        db.securityDao().upsertUser(UserEntity("u1", "admin", null, "Admin", "h", "s", role = "ADMIN", permissionsCsv = "*"))
        db.settingsDao().upsertCompanyProfile(CompanyProfileEntity(companyName = "متجر الاختبار", taxNumber = "300000000000003"))
        db.catalogDao().upsertCategories(listOf(CategoryEntity("hot", "مشروبات ساخنة", 0xFF000000)))
        db.catalogDao().upsertProducts(listOf(ProductEntity(id = "p1", productNumber = "1", nameAr = "شاي", categoryId = "hot", salePriceMinor = 1150)))
        // The amounts agree: 1150 gross includes 150 VAT, since 1000 net at 1500 basis points (15
        // %) is 150. Paid 1150 leaves 0 due. The fixed date lets the fiscal QR be rebuilt from the
        // same values.
        db.salesDao().insertInvoice(SalesInvoiceEntity(id = invoiceId, invoiceNumber = "S-$invoiceId", invoiceDateUtc = 1_700_000_000_000, status = "COMPLETED", subtotalMinor = 1150, discountTotalMinor = 0, taxTotalMinor = 150, grandTotalMinor = 1150, paidTotalMinor = 1150, dueTotalMinor = 0, createdByUserId = "u1"))
        db.salesDao().insertLines(listOf(SalesInvoiceLineEntity(id = "l-$invoiceId", invoiceId = invoiceId, productId = "p1", productName = "شاي", quantityMilli = 1_000, unitPriceMinor = 1150, unitCostMinor = 400, discountMinor = 0, taxRateBasisPoints = 1500, taxMinor = 150, lineTotalMinor = 1150)))
        db.salesDao().insertPayments(listOf(SalesPaymentEntity("pay-$invoiceId", invoiceId, "CASH", 1150)))
        // Only sales given a fiscal mode are marked fiscal.
        fiscalMode?.let { db.salesDao().markFiscal(invoiceId, it) }
    }

    /** Waits on the main looper, as the view model does, for enqueueSale's callback. */
    private fun enqueue(printer: InvoicePrinter, invoiceId: String): List<PrintResult> {
        var outcome: Result<List<PrintResult>>? = null
        printer.enqueueSale(invoiceId, "u1") { outcome = it }
        // The callback arrives on the main looper, which Robolectric keeps paused, so the loop
        // advances it 20 ms at a time until outcome is set. getOrThrow then rethrows any failure.
        while (outcome == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return outcome!!.getOrThrow()
    }

    @Test
    fun saleReceiptGoesToTheCashierPrinterAndOpensTheDrawer() {
        io { seedSale(); db.printingDao().upsertPrinter(cashier()) }
        val results = enqueue(app.container.invoicePrinter, "i1")
        assertEquals(listOf(PrintResult.Success), results)
        val bytes = requireNotNull(printerStandIn.nextJob())
        // GENERIC profile: ESC @, centre, GS v 0 raster 72 bytes (80 mm) wide, then the PIN2 pulse.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x76, 0x30, 0x00, 72, 0), bytes.copyOf(11))
        // PIN2 maps to pin index 0; PIN5 sends pin byte 1 instead, as the drawer test shows.
        assertArrayEquals(EscPos.openCashDrawer(0), bytes.copyOfRange(bytes.size - 5, bytes.size))
        assertTrue(printedRaster(bytes).heightPixels > 200)
        // One RECEIPT job, completed on its first attempt.
        assertEquals("COMPLETED" to 1, job("RECEIPT"))
    }

    @Test
    fun fiscalReceiptPrintsTheReadablePhaseOneQr() {
        // Built from the same seller, tax number, time, total 1150 and VAT 150 as the seeded sale.
        val qr = ZatcaPhaseOneQr.encode("متجر الاختبار", "300000000000003", 1_700_000_000_000, 1150, 150)
        val fiscal = FiscalReceipt(false, "INV-1", "متجر الاختبار", "300000000000003", 1000, 150, 1150, 0, 1150, 1_700_000_000_000, qr, false)
        io { seedSale(fiscalMode = "PHASE_ONE"); db.printingDao().upsertPrinter(cashier(drawer = "OFF")) }
        // This printer's lambda supplies the fiscal receipt only for invoice i1 when no credit
        // note is asked for. The QR decoded from the printed image must equal qr exactly.
        val results = enqueue(InvoicePrinter(app, db) { id, credit -> fiscal.takeIf { id == "i1" && !credit } }, "i1")
        assertEquals(listOf(PrintResult.Success), results)
        assertEquals(qr, readQr(printedRaster(requireNotNull(printerStandIn.nextJob()))))
    }

    @Test
    fun reprintAndEnglishCopyAreAuditedAndNeedTheirPermission() {
        io { seedSale(); db.printingDao().upsertPrinter(cashier()) }
        val printer = app.container.invoicePrinter
        // The true flag makes this a reprint, which is logged as a REPRINT job and counted by
        // reprintCount.
        io { assertEquals(listOf(PrintResult.Success), printer.printSale("i1", true, "u1", "EN")) }
        // A reprint never pulses the drawer, and it is recorded as a copy.
        val bytes = requireNotNull(printerStandIn.nextJob())
        // The job's last five bytes are not the drawer pulse, even though this printer opens the
        // drawer automatically on sales.
        assertFalse(bytes.copyOfRange(bytes.size - 5, bytes.size).contentEquals(EscPos.openCashDrawer(0)))
        io { assertEquals(1, db.printingDao().reprintCount("i1")) }
        // u2 holds REPRINT alone, and the English reprint asked for next is refused with
        // IllegalArgumentException.
        io { db.securityDao().upsertUser(UserEntity("u2", "cashier", null, "Cashier", "h", "s", role = "CASHIER", permissionsCsv = "REPRINT")) }
        assertThrows(IllegalArgumentException::class.java) { io { printer.printSale("i1", true, "u2", "EN") } }
        // The REPRINT job from u1's reprint completed on its first attempt.
        assertEquals("COMPLETED" to 1, job("REPRINT"))
    }

    @Test
    fun creditNotePrintsOnlyWhenTheFiscalCreditExists() {
        val credit = FiscalReceipt(true, "CN-1", "متجر الاختبار", "300000000000003", 1000, 150, 1150, 0, 1150, 1_700_000_000_000,
            ZatcaPhaseOneQr.encode("متجر الاختبار", "300000000000003", 1_700_000_000_000, 1150, 150), false, originalNumber = "INV-1")
        io { seedSale(fiscalMode = "PHASE_ONE"); db.printingDao().upsertPrinter(cashier()) }
        // This lambda answers only when a credit document for i1 is asked for.
        val printer = InvoicePrinter(app, db) { id, isCredit -> credit.takeIf { id == "i1" && isCredit } }
        io { assertEquals(listOf(PrintResult.Success), printer.printCreditNote("i1", "u1")) }
        // The printed credit note carries the credit document's QR.
        assertEquals(credit.qr, readQr(printedRaster(requireNotNull(printerStandIn.nextJob()))))
        // Without a fiscal document to print from, the credit note is refused.
        assertThrows(IllegalArgumentException::class.java) { io { app.container.invoicePrinter.printCreditNote("i1", "u1") } }
    }

    @Test
    fun salesReturnSlipPrintsOnTheCashierPrinter() {
        io {
            seedSale(); db.printingDao().upsertPrinter(cashier())
            // A return of the whole tea line against invoice i1, with the reason text stored in
            // Arabic.
            db.salesReturns().insert(SalesReturnEntity("r1", "R-1", "i1", 1_700_000_100_000, "shift", "u1", 1000, 150, 1150, 0, 400, 0, 0, 0, 0, 1, 0, "تالف", "f", null))
            db.salesReturns().insertLines(listOf(SalesReturnLineEntity("rl1", "r1", "l-i1", "p1", "شاي", "Tea", 1_000, 1_000, 400, 1000, 150, 1150, 1000, 150, 1150, 0, null, """{"unitGross":1150,"rate":1500,"notes":null}""")))
        }
        val printer = app.container.invoicePrinter
        io { assertEquals(listOf(PrintResult.Success), printer.printSalesReturn("r1", "u1")) }
        // The slip's total includes the VAT that it shows.
        io { assertEquals(1150L to 150L, salesReturnPrint(db, "r1").invoice.let { it.grandTotalMinor to it.taxTotalMinor }) }
        assertTrue(printedRaster(requireNotNull(printerStandIn.nextJob())).heightPixels > 200)
        assertEquals("COMPLETED" to 1, job("SALES_RETURN"))
    }

    @Test
    fun preparationSlipsFollowTheCategoryRoutes() {
        // A second socket for the kitchen printer, closed when use ends.
        TcpPrinterStandIn().use { kitchen ->
            io {
                seedSale(); db.printingDao().upsertPrinter(cashier(drawer = "OFF"))
                db.printingDao().upsertPrinter(PrinterEntity("kitchen", "Kitchen", "KITCHEN", "TCP", "127.0.0.1", kitchen.port, templateId = "KITCHEN_BILINGUAL"))
                // Routed only for category cold. Tea is in hot, so the results hold two entries,
                // not three.
                db.printingDao().upsertPrinter(PrinterEntity("bar", "Bar", "KITCHEN", "TCP", "127.0.0.1", 1))
                db.printingDao().upsertRoutes(listOf(PrintRouteEntity("kitchen", "CATEGORY", "hot"), PrintRouteEntity("bar", "CATEGORY", "cold")))
            }
            // The bar's category sold nothing, so only the cashier and the kitchen print.
            assertEquals(listOf(PrintResult.Success, PrintResult.Success), enqueue(app.container.invoicePrinter, "i1"))
            // The kitchen's slip is an image more than 100 rows tall.
            assertTrue(printedRaster(requireNotNull(kitchen.nextJob())).heightPixels > 100)
            assertEquals("COMPLETED" to 1, job("PREPARATION"))
        }
    }

    @Test
    fun shiftSummaryWhileOpenAndClosingReportAfterClose() {
        // Opening cash 5000 plus cash sales 1150 gives 6150 expected in the drawer.
        val shift = CashShiftEntity("s1", "SH-1", "u1", "cash", 1_700_000_000_000, openingCashMinor = 5000, cashSalesMinor = 1150)
        io { seedSale(); db.printingDao().upsertPrinter(cashier()); db.shiftDao().insert(shift) }
        val printer = app.container.invoicePrinter
        io {
            val summary = printer.previewShift("s1", "u1").rows.map { it.text }
            // 6150 minor units print as "61.50".
            assertTrue(summary.any { "SH-1" in it } && summary.any { "61.50" in it })
            // Closing the shift with actual cash 6150 lets printClosing run, and it also stops
            // previewShift from serving this shift.
            db.shiftDao().update(shift.copy(status = "CLOSED", closedAtUtc = 1_700_000_500_000, actualCashMinor = 6150))
            printer.printClosing("s1", false, "u1")
            // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking
            // inside io.
            assertThrows(IllegalArgumentException::class.java) { runBlocking { printer.previewShift("s1", "u1") } }
        }
        assertTrue(printedRaster(requireNotNull(printerStandIn.nextJob())).heightPixels > 200)
        assertEquals("COMPLETED" to 1, job("CLOSING"))
    }

    @Test
    fun printerEditsReachTheTestPageAndADeletedPrinterIsGone() {
        val printer = app.container.invoicePrinter
        io {
            seedSale(); db.printingDao().upsertPrinter(cashier())
            assertEquals(PrintResult.Success, printer.printTest("cashier"))
            // A 58 mm paper width, a bold layout and the COMPACT template: the second test page
            // must use these edits.
            db.printingDao().upsertPrinter(cashier().copy(paperWidthMm = 58, layoutJson = ReceiptLayout(bold = true).encode()))
            db.printingDao().updatePrinterTemplate("cashier", "COMPACT")
            assertEquals(PrintResult.Success, printer.printTest("cashier"))
        }
        // Jobs come out in print order: 72 bytes (576 dots) wide at 80 mm first, then 48 bytes
        // (384 dots) at 58 mm.
        assertEquals(72, printedRaster(requireNotNull(printerStandIn.nextJob())).widthPixels / 8)
        assertEquals(48, printedRaster(requireNotNull(printerStandIn.nextJob())).widthPixels / 8)
        io { db.printingDao().deletePrinter("cashier") }
        // Once deleted, the printer cannot be found and printTest throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { io { printer.printTest("cashier") } }
    }

    @Test
    fun drawerOpensAloneOnItsPinAndIsAudited() {
        // Printer cashier pulses PIN5, while plain has its drawer switched off.
        io { seedSale(); db.printingDao().upsertPrinter(cashier(drawer = "PIN5")); db.printingDao().upsertPrinter(cashier("plain", drawer = "OFF")) }
        val printer = app.container.invoicePrinter
        io { printer.openDrawer("cashier", "u1", manualSale = true) }
        // The job is the drawer command alone: ESC p with pin byte 1 for PIN5.
        assertArrayEquals(byteArrayOf(0x1B, 0x70, 0x01, 0x19, 0xFA.toByte()), printerStandIn.nextJob())
        // A printer whose drawer mode is OFF refuses to open it.
        assertThrows(IllegalArgumentException::class.java) { io { printer.openDrawer("plain", "u1") } }
        // A sent command leaves a DRAWER audit row.
        db.openHelper.readableDatabase.query("SELECT summary FROM audit_log WHERE action='DRAWER'").use {
            assertTrue(it.moveToFirst()); assertEquals("Drawer command sent", it.getString(0))
        }
    }

    @Test
    fun drawerOpensOverBluetoothAndUsbOnTheirShadows() {
        // Granted before openDrawer so the Bluetooth connection is permitted.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val address = "00:11:22:33:44:55"
        // Robolectric hands every RFCOMM connection the same socket, whose written bytes the sink holds.
        val socket = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // A USB printer with one bulk OUT endpoint, attached with access granted.
        val usbInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
            .apply { setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))) }
        val configuration = UsbConfiguration(1, "print", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        // The ids 1208 and 514 are the ones the "1208:514" printer address below refers to. No
        // attached device matches "1:1".
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 514, 0, 0, 0, null, "Printer", "1.0", arrayOf(configuration), "1", false, false, false, false, false)
            .build(object : android.hardware.usb.IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
        // true attaches the device with access already granted.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        io {
            seedSale()
            db.printingDao().upsertPrinter(PrinterEntity("bt", "BT", "CASHIER", "BLUETOOTH", address, drawerMode = "PIN2"))
            db.printingDao().upsertPrinter(PrinterEntity("usb", "USB", "CASHIER", "USB", "1208:514", drawerMode = "PIN5"))
            db.printingDao().upsertPrinter(PrinterEntity("gone", "USB", "CASHIER", "USB", "1:1", drawerMode = "PIN5"))
            app.container.invoicePrinter.openDrawer("bt", "u1")
            app.container.invoicePrinter.openDrawer("usb", "u1")
        }
        // Reads exactly the five drawer bytes the Bluetooth printer wrote; PIN2 gives pin byte 0.
        val sent = ByteArray(5).also { java.io.DataInputStream(shadowOf(socket).outputStreamSink).readFully(it) }
        assertArrayEquals(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()), sent)
        // Two rows, one for the Bluetooth drawer and one for the USB drawer.
        db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM audit_log WHERE action='DRAWER' AND summary='Drawer command sent'").use {
            it.moveToFirst(); assertEquals(2, it.getInt(0))
        }
        // A USB printer that isn't attached fails with its message.
        val error = assertThrows(IllegalStateException::class.java) { io { app.container.invoicePrinter.openDrawer("gone", "u1") } }
        assertEquals("طابعة USB غير متصلة", error.message)
    }

    @Test
    fun failedJobIsKeptAndTheRetryCompletes() {
        // The port was free a moment ago and its socket is already closed, so connecting to it
        // fails.
        val deadPort = java.net.ServerSocket(0).use { it.localPort }
        io { seedSale(); db.printingDao().upsertPrinter(cashier(port = deadPort)) }
        val printer = app.container.invoicePrinter
        // The single result is a Failure, and the RECEIPT job is kept as FAILED after one attempt.
        assertTrue(enqueue(printer, "i1").single() is PrintResult.Failure)
        assertEquals("FAILED" to 1, job("RECEIPT"))
        // Once the printer answers again, the reprint goes through as a new job.
        io { db.printingDao().upsertPrinter(cashier()); assertEquals(listOf(PrintResult.Success), printer.printSale("i1", true, "u1")) }
        // The upsert keeps id cashier but points it at the live port, so the reprint arrives.
        assertTrue(requireNotNull(printerStandIn.nextJob()).isNotEmpty())
        // The retry is a new REPRINT job, not a further attempt on the failed RECEIPT job.
        assertEquals("COMPLETED" to 1, job("REPRINT"))
    }

    /**
     * Returns the status and attempt count of the first print_jobs row of the given kind, and
     * fails if there is none.
     */
    private fun job(kind: String): Pair<String, Int> =
        db.openHelper.readableDatabase.query("SELECT status, attempts FROM print_jobs WHERE kind=?", arrayOf(kind)).use {
            assertTrue(it.moveToFirst()); it.getString(0) to it.getInt(1)
        }

    /** The GS v 0 image that the printer received. */
    private fun printedRaster(bytes: ByteArray): MonochromeRaster {
        // Finds the first GS v 0 command (1D 76 30). After it come a mode byte at +3, the width in
        // bytes at +4, the height in rows at +6 (both little-endian), and the bitmap from +8.
        val at = (0 until bytes.size - 8).first { bytes[it] == 0x1D.toByte() && bytes[it + 1] == 0x76.toByte() && bytes[it + 2] == 0x30.toByte() }
        fun word(i: Int) = (bytes[i].toInt() and 0xFF) or ((bytes[i + 1].toInt() and 0xFF) shl 8)
        val widthBytes = word(at + 4); val height = word(at + 6)
        // The image data is widthBytes × height bytes, for example 72 per row for 80 mm paper.
        return MonochromeRaster(widthBytes * 8, height, bytes.copyOfRange(at + 8, at + 8 + widthBytes * height))
    }

    /**
     * Any decoding error gives null, so a QR that cannot be read fails the assertEquals that
     * compares it.
     */
    private fun readQr(raster: MonochromeRaster): String? = runCatching {
        val bitmap = raster.toPreviewBitmap()
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Only QR codes are tried, with TRY_HARDER, on the luminance of the preview bitmap's
        // pixels.
        MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true),
        ).text
    }.getOrNull()
}
