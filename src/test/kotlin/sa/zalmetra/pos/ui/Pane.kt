package sa.zalmetra.pos.ui

import android.os.Looper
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
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.licensing.composeActivity

/**
 * One back-office pane composed in an activity with the view model built as MainActivity builds
 * it, signed in as the first admin, and driven through its semantics (clicks and typed text),
 * dialogs included, until the app's own screen host is in the build.
 */
internal class Pane(content: @Composable (PosViewModel) -> Unit) {
    val container = ApplicationProvider.getApplicationContext<SmcoPosApplication>().container
    val viewModel = PosViewModel.Factory(
        container.repository, container.operations, container.invoicePrinter, container.backupService,
        container.closingReportService, container.fiscalIssuance, container.productsCopy,
    ).create(PosViewModel::class.java)
    val activity: ComponentActivity = composeActivity()
    val events = mutableListOf<PosEvent>()

    init {
        viewModel.createInitialAdmin("4321")
        waitFor("the first admin") { viewModel.currentUser.value != null && !viewModel.isAuthenticating.value }
        activity.setContent {
            androidx.compose.runtime.LaunchedEffect(Unit) { viewModel.events.collect { events += it } }
            content(viewModel)
        }
        idle(200)
    }

    fun idle(millis: Long = 100) {
        val until = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < until)
    }

    fun waitFor(what: String, seconds: Long = 20, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what; events: $events; texts: ${texts()}" }
            idle(50)
        }
    }

    fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    // The activity's window and every dialog's window.
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun find(v: View): ViewRootForTest? = when (v) {
            is ViewRootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return views.filterIsInstance<View>().mapNotNull(::find)
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun SemanticsNode.allTexts(): List<String> = texts() + children.flatMap { it.allTexts() }
    fun texts() = nodes().flatMap { it.texts() }

    private fun find(what: String, match: (SemanticsNode) -> Boolean): SemanticsNode {
        waitFor(what, 10) { nodes().any(match) }
        return nodes().last(match)
    }

    /** Clicks the node showing [text] (the last one, so a dialog's button wins over the pane's). */
    fun click(text: String) = click(find("\"$text\"") { it.config.contains(SemanticsActions.OnClick) && text in it.allTexts() })
    fun text(text: String) = find("\"$text\"") { text in it.texts() }
    fun clickTag(tag: String) = click(find("tag $tag") { it.config.getOrNull(SemanticsProperties.TestTag) == tag })
    private fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the field labelled [label]. */
    fun type(label: String, value: String) {
        val field = find("field \"$label\"") { it.config.contains(SemanticsActions.SetText) && label in it.allTexts() }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
