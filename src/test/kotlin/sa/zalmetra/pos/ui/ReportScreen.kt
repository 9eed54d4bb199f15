package sa.zalmetra.pos.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.launch
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.licensing.composeActivity

/**
 * A pane composed in an activity of its own (until the app's management screen is in the build),
 * driven with real taps and read back from the Compose screen.
 */
class ReportScreen(content: @Composable (ComponentActivity) -> Unit) {
    val activity: ComponentActivity = composeActivity().also { a -> a.setContent { content(a) } }

    fun idle(millis: Long = 100) {
        val until = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < until)
    }

    private fun root(v: View = activity.window.decorView): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    // Each node with the view it is drawn in; a dialog has a root of its own.
    private fun placed(): List<Pair<SemanticsNode, View>> {
        val out = mutableListOf<Pair<SemanticsNode, View>>()
        fun walk(n: SemanticsNode, view: View) { out += n to view; n.children.forEach { walk(it, view) } }
        (listOfNotNull(root()) + dialogRoots()).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode, it.view) }
        return out
    }

    private fun nodes(): List<SemanticsNode> = placed().map { it.first }

    private fun dialogRoots(): List<ViewRootForTest> = org.robolectric.shadows.ShadowDialog.getShownDialogs()
        .filter { it.isShowing }.mapNotNull { d -> d.window?.decorView?.let { root(it) } }

    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun find(seconds: Long = 10, what: String, match: (SemanticsNode) -> Boolean): SemanticsNode {
        val until = System.currentTimeMillis() + seconds * 1000
        while (true) {
            nodes().firstOrNull(match)?.let { return it }
            check(System.currentTimeMillis() < until) { "no $what on screen; texts: ${texts()}" }
            idle(50)
        }
    }

    fun text(text: String, seconds: Long = 10) =
        find(seconds, "\"$text\"") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    fun containing(part: String, seconds: Long = 10) =
        find(seconds, "text with \"$part\"") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { part in it.text } }

    /** A real tap at the centre of the clickable node that shows [text]. */
    fun tap(text: String) {
        text(text)
        val (found, view) = placed().first { (n, _) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        var node: SemanticsNode? = found
        while (node != null && !node.config.contains(SemanticsActions.OnClick)) node = node.parent
        val target = checkNotNull(node) { "\"$text\" is not clickable" }
        val bounds = target.boundsInRoot
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bounds.center.x, bounds.center.y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bounds.center.x, bounds.center.y, 0))
        idle()
    }

    /** Answers the document picker that the last tap opened with [file], as the user's choice. */
    fun chooseDocument(file: File) {
        val shadow = shadowOf(activity as Activity)
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no document picker opened" }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }
}

/** The app's container, as SmcoPosApplication built it at the start. */
val reportsContainer get() = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container

/** The view model as MainActivity builds it. */
fun reportsViewModel(): PosViewModel = reportsContainer.run {
    PosViewModel.Factory(repository, operations, invoicePrinter, backupService, closingReportService, fiscalIssuance, productsCopy)
        .create(PosViewModel::class.java)
}

/** Waits, turning the main looper, until [condition] holds. */
fun waitOnScreen(what: String, seconds: Long = 20, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/**
 * The app's view model with the first admin signed in and the screens' flows collected, as the
 * shown screen keeps them.
 */
fun signedInAdmin(): PosViewModel {
    kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
        reportsContainer.repository.seedEssentials()
        reportsContainer.operations.seedDefaults()
    }
    val viewModel = reportsViewModel()
    val screen = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main)
    screen.launch { viewModel.state.collect {} }
    screen.launch { viewModel.managementState.collect {} }
    viewModel.createInitialAdmin("4321")
    waitOnScreen("the first admin") { viewModel.currentUser.value != null && !viewModel.isAuthenticating.value }
    waitOnScreen("sign-in") { viewModel.isAuthenticated.value }
    return viewModel
}

/** Sells two teas of 5.75 for cash in an open shift, as the sale screen does; returns the total. */
fun PosViewModel.sellTwoTeas(): sa.zalmetra.pos.domain.Money {
    saveCategory(sa.zalmetra.pos.data.CategoryEntity(id = "drinks", nameAr = "مشروبات", colorArgb = 0xFF4E7D5BL))
    waitOnScreen("the category") { state.value.categories.any { it.id == "drinks" } }
    kotlinx.coroutines.runBlocking { createProduct("شاي", 100, 575, null, "drinks", "Tea") }
    openShift(0)
    waitOnScreen("the product and the open shift") {
        state.value.products.any { it.nameEn == "Tea" } && managementState.value.shifts.any { it.status == "OPEN" }
    }
    addProduct(state.value.products.single { it.nameEn == "Tea" })
    waitOnScreen("tea in the cart") { state.value.cart.size == 1 }
    increment(state.value.cart.single().key)
    waitOnScreen("two teas") { state.value.cart.singleOrNull()?.quantityMilli == 2_000L }
    val total = state.value.total
    completeSale(sa.zalmetra.pos.domain.PaymentMethod.CASH)
    waitOnScreen("the sale in the reports") { managementState.value.sales.any { it.grandTotalMinor == total.minor } }
    return total
}

/** The device on a validated network, as the senders check before they send. */
fun goOnline() {
    val manager = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(android.net.ConnectivityManager::class.java)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}
