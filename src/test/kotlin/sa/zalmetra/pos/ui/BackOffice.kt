package sa.zalmetra.pos.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.licensing.composeActivity

/**
 * A back-office pane composed in an activity with the view model built as MainActivity builds it,
 * signed in as the first admin, and driven with real taps and typed text (as Screen does once
 * MainActivity is in the build).
 */
class BackOffice {
    val container = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container
    val viewModel = with(container) {
        PosViewModel.Factory(repository, operations, invoicePrinter, backupService, closingReportService, fiscalIssuance, productsCopy)
            .create(PosViewModel::class.java)
    }
    val database get() = container.database
    internal val events = mutableListOf<PosEvent>()
    private val activity = composeActivity()

    init {
        // The screen keeps the management state collected, as the signed-in app does.
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch { viewModel.events.collect { events += it } }
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch { viewModel.managementState.collect {} }
        waitFor("the seeded accounts") { runBlocking(Dispatchers.IO) { database.financeDao().accountCount() } > 0 }
        viewModel.createInitialAdmin("4321")
        waitFor("the first admin") { viewModel.currentUser.value != null && !viewModel.isAuthenticating.value }
    }

    /** Keeps [flow] collected, as the pane that shows it does. */
    fun keep(flow: kotlinx.coroutines.flow.Flow<*>) { CoroutineScope(SupervisorJob() + Dispatchers.Main).launch { flow.collect {} } }

    /** Composes [pane] once the management state shows what is in the database now. */
    fun show(pane: @Composable (PosViewModel, ManagementUiState) -> Unit) {
        idle(500)
        activity.setContent {
            val state by viewModel.managementState.collectAsStateWithLifecycle()
            pane(viewModel, state)
        }
        idle(300)
    }

    fun idle(millis: Long = 100) {
        val until = System.currentTimeMillis() + millis
        do {
            // State written by the view model's flows reaches the composition when the global
            // snapshot is applied, which Compose schedules on its main dispatcher.
            androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < until)
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what; events: $events; texts: ${texts()}" }
            idle(50)
        }
    }

    private fun root(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    // Every window's Compose root: the activity's first, then dialogs, so lastOrNull() prefers
    // what an open dialog shows.
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.mapNotNull { root(it) }
    }

    private fun nodes(): List<Pair<View, SemanticsNode>> {
        val out = mutableListOf<Pair<View, SemanticsNode>>()
        roots().forEach { r ->
            fun walk(n: SemanticsNode) { out += r.view to n; n.children.forEach(::walk) }
            walk(r.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.second.texts() }

    private fun find(what: String, match: (SemanticsNode) -> Boolean): Pair<View, SemanticsNode> {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            nodes().lastOrNull { match(it.second) }?.let { return it }
            if (System.currentTimeMillis() > until) error("no $what on screen; texts: ${texts()}; events: $events")
            idle(50)
        }
    }

    fun has(text: String) = texts().any { it == text }

    /** A real tap at the centre of the last node that shows [text] (the one in an open dialog). */
    fun tap(text: String) {
        val (view, node) = find("\"$text\"") { text in it.texts() }
        var n: SemanticsNode? = node
        while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
        tap(view, n ?: node)
    }

    private fun tap(view: View, node: SemanticsNode) {
        val bounds = node.boundsInRoot
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bounds.center.x, bounds.center.y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bounds.center.x, bounds.center.y, 0))
        idle()
    }

    /** Taps the field labelled [label] and types [value] through the input connection. */
    fun type(label: String, value: String) {
        val (view, field) = find("field \"$label\"") { n -> n.config.contains(SemanticsActions.SetText) && (label in n.texts() || n.children.any { label in it.texts() }) }
        tap(view, field)
        val input = checkNotNull(view.onCreateInputConnection(EditorInfo())) { "no input connection" }
        input.commitText(value, 1)
        idle()
    }

    fun <T> db(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }
}
