/*
 * Runs one cash sale through PosViewModel on the application's own container and database under
 * Robolectric. It seeds data, creates the first admin and logs in, adds a category and a product,
 * opens a shift, puts two teas in the cart and completes the sale. The view model works
 * asynchronously, so every action is followed by waitFor, which pumps the main looper until the
 * needed state or event appears. Finally it reads the stored invoice, lines and payment back and
 * compares them with the total the cart showed.
 */
package sa.zalmetra.pos.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.domain.PaymentMethod

// The sale path through PosViewModel as MainActivity's Factory builds it, on the app's own database.
@RunWith(RobolectricTestRunner::class)
class PosViewModelSaleTest {
    // The app's own objects, and the view model as MainActivity's factory builds it.
    private val container = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container
    private val repository = container.repository
    private val operations = container.operations
    private val viewModel = PosViewModel.Factory(
        container.repository,
        container.operations,
        container.invoicePrinter,
        container.backupService,
        container.closingReportService,
        container.fiscalIssuance,
        container.productsCopy,
    ).create(PosViewModel::class.java)
    // The screen keeps these collected while it is shown.
    private val screen = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds every PosEvent seen while the screen scope runs; the sale result is read from it, and
     * it is printed when a wait times out.
     */
    private val events = mutableListOf<PosEvent>()

    @After
    fun close() {
        screen.cancel()
    }

    /**
     * Polls condition for up to 20 seconds; between checks it idles the main looper and sleeps 20
     * ms, and on timeout check throws with the events seen so far.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; events: $events" }
            // Runs the work queued on the main looper, where the launched collectors and the
            // Dispatchers.Main coroutines are scheduled.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun firstAdminLogsInSellsForCashAndTheInvoiceIsStored() {
        runBlocking(Dispatchers.IO) {
            repository.seedEssentials()
            operations.seedDefaults()
        }
        screen.launch { viewModel.state.collect {} }
        screen.launch { viewModel.managementState.collect {} }
        screen.launch { viewModel.events.collect { events += it } }

        viewModel.createInitialAdmin("4321")
        // The wait ends once createInitialAdmin leaves a current user and authentication has
        // settled; logging out and back in then proves the PIN "4321" works through login.
        waitFor("the first admin") { viewModel.currentUser.value != null && !viewModel.isAuthenticating.value }
        viewModel.logout()
        viewModel.login("admin", "4321")
        waitFor("login") { viewModel.isAuthenticated.value && !viewModel.isAuthenticating.value }

        viewModel.saveCategory(CategoryEntity(id = "drinks", nameAr = "مشروبات", colorArgb = 0xFF4E7D5BL))
        waitFor("the category") { viewModel.state.value.categories.any { it.id == "drinks" } }
        // createProduct suspends, so runBlocking waits for it here instead of polling.
        runBlocking { viewModel.createProduct("شاي", 100, 575, null, "drinks", "Tea") }
        viewModel.openShift(0)
        waitFor("the product and the open shift") {
            viewModel.state.value.products.any { it.nameEn == "Tea" } &&
                viewModel.managementState.value.shifts.any { it.status == "OPEN" }
        }

        viewModel.addProduct(viewModel.state.value.products.single { it.nameEn == "Tea" })
        waitFor("tea in the cart") { viewModel.state.value.cart.size == 1 }
        viewModel.increment(viewModel.state.value.cart.single().key)
        // The product was added once and incremented once, so 2_000 means two units and one unit
        // is 1_000.
        waitFor("two teas in the cart") { viewModel.state.value.cart.singleOrNull()?.quantityMilli == 2_000L }
        // Captured before completing the sale, because the sale clears the cart.
        val total = viewModel.state.value.total
        viewModel.completeSale(PaymentMethod.CASH)
        waitFor("the sale") { events.any { it is PosEvent.SaleCompleted } }

        val sale = events.filterIsInstance<PosEvent.SaleCompleted>().single()
        assertEquals(total, sale.total)
        assertEquals(emptyList<Any>(), viewModel.state.value.cart)
        val details = runBlocking(Dispatchers.IO) { repository.saleDetails(sale.invoiceId) }
        assertEquals(sale.invoiceNumber, details.invoice.invoiceNumber)
        assertEquals(total.minor, details.invoice.grandTotalMinor)
        // The invoice records the id "local-admin", not the username "admin" that was used to log
        // in.
        assertEquals("local-admin", details.invoice.createdByUserId)
        assertEquals(listOf(2_000L), details.lines.map { it.quantityMilli })
        // One CASH payment covers the whole total.
        assertEquals(listOf("CASH" to total.minor), details.payments.map { it.method to it.amountMinor })
    }
}
