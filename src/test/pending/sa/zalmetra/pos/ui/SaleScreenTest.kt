package sa.zalmetra.pos.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.licensing.composeActivity

// Parked: the screen composes and shows the grid and the cart bar, but the taps below do not yet
// reach the header and tab buttons here (no dialog, no tab switch); to move to Screen.launch().
// The sale screen on the app's container and the view model built as MainActivity builds it,
// driven with real taps and typing; dialogs are windows of their own, so every window is searched.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SaleScreenTest {
    private val container = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container
    private val viewModel = with(container) {
        PosViewModel.Factory(repository, operations, invoicePrinter, backupService, closingReportService, fiscalIssuance, productsCopy)
            .create(PosViewModel::class.java)
    }
    private val activity: ComponentActivity = composeActivity()

    @Before
    fun signInWithATeaOnSale() {
        viewModel.createInitialAdmin("4321")
        waitUntil("the first admin") { viewModel.currentUser.value != null && !viewModel.isAuthenticating.value }
        runBlocking(Dispatchers.IO) {
            container.repository.saveCategory(CategoryEntity(id = "drinks", nameAr = "مشروبات", colorArgb = 0xFF4E7D5BL))
            container.repository.addProduct("شاي", 100, 575, null, "drinks", "Tea")
        }
        // What PosApp does around the sale screen: collect the events into its two states.
        val showShift = mutableStateOf(false)
        val completed = mutableStateOf<PosEvent.SaleCompleted?>(null)
        activity.setContent {
            LaunchedEffect(viewModel) {
                viewModel.events.collect {
                    if (it is PosEvent.SaleCompleted) completed.value = it
                    if (it is PosEvent.OpenShiftRequired) showShift.value = true
                }
            }
            MaterialTheme {
                CompositionLocalProvider(LocalFiscalIssuance provides container.fiscalIssuance) {
                    SaleScreen(viewModel, 4, 3, showShift, completed) {}
                }
            }
        }
        tag("header-shift")
    }

    private fun openShift() {
        viewModel.openShift(0)
        waitUntil("the open shift") { viewModel.managementState.value.shifts.any { it.status == "OPEN" } }
    }

    private fun tea() = viewModel.state.value.products.single { it.nameEn == "Tea" }

    @Test
    fun aShiftIsOpenedFromTheSaleScreenHeader() {
        tap(tag("header-shift"))
        type(tag("shift-cash"), "150")
        tap(tag("shift-confirm"))
        waitUntil("the open shift") { viewModel.managementState.value.shifts.any { it.status == "OPEN" } }
        assertEquals(15_000L, viewModel.managementState.value.shifts.single { it.status == "OPEN" }.openingCashMinor)
    }

    @Test
    fun theCartIsPaidInCashAndTheInvoiceIsStored() {
        openShift()
        waitUntil("the tea") { viewModel.state.value.products.isNotEmpty() }
        viewModel.addProduct(tea())
        viewModel.addProduct(tea())
        tap(tag("tab-cart"))
        val total = viewModel.state.value.total
        assertEquals(total.format(), tag("cart-total").texts().single())
        tap(tag("pay-cash"))
        text("تم حفظ الفاتورة")
        val invoice = runBlocking(Dispatchers.IO) { container.repository.recentInvoices.first().single() }
        assertEquals(total.minor, invoice.grandTotalMinor)
        tap(tag("sale-new-invoice"))
        assertTrue(viewModel.state.value.cart.isEmpty())
    }

    @Test
    fun aMixedPaymentSplitsCashAndTransfer() {
        openShift()
        waitUntil("the tea") { viewModel.state.value.products.isNotEmpty() }
        viewModel.addProduct(tea())
        tap(tag("tab-cart"))
        val total = viewModel.state.value.total.minor
        tap(tag("pay-split"))
        type(tag("split-0"), "2")
        type(tag("split-2"), java.math.BigDecimal.valueOf(total - 200, 2).toPlainString())
        tap(tag("split-pay"))
        text("تم حفظ الفاتورة")
        val invoice = runBlocking(Dispatchers.IO) { container.repository.recentInvoices.first().single() }
        val payments = runBlocking(Dispatchers.IO) { container.repository.saleDetails(invoice.id).payments }
        assertEquals(setOf("CASH" to 200L, "TRANSFER" to total - 200), payments.map { it.method to it.amountMinor }.toSet())
    }

    // --- driving the screen ---------------------------------------------------------------------

    private class Found(val root: ViewRootForTest, val node: SemanticsNode) {
        fun texts(): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    private fun idle(millis: Long = 100) {
        val until = System.currentTimeMillis() + millis
        do {
            // The view model's state reaches the composition when the global snapshot is applied.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < until)
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            idle(50)
        }
    }

    /** The Compose roots of every window: the activity's and each dialog's. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        fun find(v: View): ViewRootForTest? = when (v) {
            is ViewRootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return views.toList().mapNotNull(::find)
    }

    private fun nodes(): List<Found> = roots().flatMap { root ->
        val out = mutableListOf<Found>()
        fun walk(n: SemanticsNode) { out += Found(root, n); n.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        out
    }

    private fun texts() = nodes().flatMap { it.texts() }

    private fun find(what: String, match: (Found) -> Boolean): Found {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            nodes().lastOrNull(match)?.let { return it }
            check(System.currentTimeMillis() < until) { "no $what on screen; texts: ${texts()}" }
            idle(50)
        }
    }

    private fun text(text: String) = find("\"$text\"") { text in it.texts() }
    private fun tag(tag: String) = find("tag $tag") { it.node.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** A real tap at the centre of the clickable node that holds [found]. */
    private fun tap(found: Found) = tap(found.root, found.node)
    private fun tap(root: ViewRootForTest, node: SemanticsNode) {
        var target: SemanticsNode? = node
        while (target != null && !target.config.contains(SemanticsActions.OnClick)) target = target.parent
        val bounds = (target ?: node).boundsInRoot
        val t = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bounds.center.x, bounds.center.y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bounds.center.x, bounds.center.y, 0))
        idle()
    }

    /** Focuses the field with a tap and types [value] through the input connection. */
    private fun type(field: Found, value: String) {
        tap(field)
        checkNotNull(field.root.view.onCreateInputConnection(EditorInfo())) { "no input connection" }.commitText(value, 1)
        idle()
    }
}
