package sa.zalmetra.pos

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import sa.zalmetra.pos.ui.ManagementSection
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app launched from its launcher activity, driven as a user does: real taps (touch events at a
 * node's centre) and text typed through the input connection, read back from the Compose screen.
 */
class Screen private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val container: AppContainer get() = (activity.application as SmcoPosApplication).container

    /**
     * Runs the main looper (and the IO work it waits on) for [millis]. Nothing draws under
     * Robolectric, so the Compose roots are measured and laid out here, as a frame would.
     */
    fun idle(millis: Long = 100) {
        val until = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(5)
        } while (System.currentTimeMillis() < until)
    }

    private fun root(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    /** The Compose roots of every window on screen: the activity's, then its dialogs' and popups'. */
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return (listOf(activity.window.decorView) + views.filter { it !== activity.window.decorView && it.isShown })
            .mapNotNull { root(it) }
    }

    /** The root that shows each node, by semantics id (unique in the process). */
    private val owners = HashMap<Int, ViewRootForTest>()

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        owners.clear()
        roots().forEach { r ->
            r.measureAndLayoutForTest()
            fun walk(n: SemanticsNode) { out += n; owners[n.id] = r; n.children.forEach(::walk) }
            walk(r.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Waits up to [seconds] for a node that matches, then returns it. */
    fun find(seconds: Long = 10, what: String = "node", match: (SemanticsNode) -> Boolean): SemanticsNode {
        val until = System.currentTimeMillis() + seconds * 1000
        while (true) {
            nodes().firstOrNull(match)?.let { return it }
            if (System.currentTimeMillis() > until) error("no $what on screen; texts: ${texts()}")
            idle(50)
        }
    }

    fun text(text: String, seconds: Long = 10) = find(seconds, "\"$text\"") { text in it.texts() }
    fun tag(tag: String, seconds: Long = 10) = find(seconds, "tag $tag") { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    fun has(text: String) = texts().any { it == text }

    /** A real tap at the centre of the node that shows [text] (or, with [node], that node). */
    fun tap(text: String) = tap(clickable(text(text)))
    fun tap(node: SemanticsNode) {
        val view = checkNotNull(owners[node.id] ?: roots().firstOrNull()).view
        val bounds = node.boundsInRoot
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bounds.center.x, bounds.center.y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bounds.center.x, bounds.center.y, 0))
        idle()
    }

    /**
     * Taps the field [field] (a node with SetText) to focus it and types [value] through the IME;
     * with [replace], what the field held is selected first, so the typing replaces it.
     */
    fun type(field: SemanticsNode, value: String, replace: Boolean = false) {
        tap(field)
        val input = checkNotNull(checkNotNull(owners[field.id] ?: roots().firstOrNull()).view.onCreateInputConnection(EditorInfo())) { "no input connection" }
        if (replace) input.performContextMenuAction(android.R.id.selectAll)
        input.commitText(value, 1)
        idle()
    }

    /** The editable field whose label or placeholder shows [label]. */
    fun field(label: String) = find(what = "field \"$label\"") { n ->
        n.config.contains(SemanticsActions.SetText) && (label in n.texts() || n.children.any { label in it.texts() })
    }

    /**
     * On a new device: creates the first admin with PIN [pin], which signs in, and waits for
     * [signedIn] (the sale screen's sign-out; the read-only archive shows its own title).
     */
    fun firstAdmin(pin: String = "1234", signedIn: String = "تسجيل الخروج") {
        text("أهلًا بك في SMCO")
        type(field("الرقم السري"), pin)
        type(field("تأكيد الرقم السري"), pin)
        tap("إنشاء الحساب")
        text(signedIn)
    }

    /**
     * Opens the drawer and taps the entry [title], dragging the drawer's own list a third at a
     * time towards the entry and holding still before lifting, so that it does not fling past it.
     */
    fun open(title: String) {
        tap(find(what = "the drawer button") { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("القائمة") == true })
        val order = ManagementSection.entries.map { it.title }
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        repeat(15) {
            // The drawer's own list: the entries under it, not the screen's buttons under the scrim.
            val list = nodes().filter { it.config.contains(SemanticsProperties.VerticalScrollAxisRange) }
                .maxBy { n -> n.all().count { it.texts().any { t -> t in order } } }
            list.all().firstOrNull { title in it.texts() && it.boundsInRoot.height > 20 }?.let { return tap(clickable(it)) }
            val shown = list.all().flatMap { it.texts() }.map { order.indexOf(it) }.filter { it >= 0 }
            val view = checkNotNull(owners[list.id]).view
            val b = list.boundsInRoot
            val t = SystemClock.uptimeMillis()
            fun event(action: Int, at: Long, y: Float) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, b.center.x, y, 0))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            }
            // Up the list for an entry below those shown, down for one above them.
            val step = if (shown.all { it > order.indexOf(title) }) b.height / 30 else -b.height / 30
            val start = if (step > 0) b.top + b.height / 6 else b.bottom - b.height / 6
            event(MotionEvent.ACTION_DOWN, 0, start)
            for (i in 1..10) event(MotionEvent.ACTION_MOVE, i * 16L, start + i * step)
            event(MotionEvent.ACTION_MOVE, 300, start + 10 * step)
            event(MotionEvent.ACTION_UP, 400, start + 10 * step)
            idle(200)
        }
        error("no drawer entry \"$title\"; texts: ${texts()}")
    }

    /** A real swipe from the lower to the upper part of [node] (to scroll a list). */
    fun swipeUp(node: SemanticsNode) {
        nodes()
        val view = checkNotNull(owners[node.id] ?: roots().firstOrNull()).view
        val b = node.boundsInRoot
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b.center.x, b.bottom - b.height / 8, 0))
        for (i in 1..10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, MotionEvent.ACTION_MOVE, b.center.x, b.bottom - b.height / 8 - i * b.height * 0.06f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, b.center.x, b.top + b.height / 4, 0))
        idle(300)
    }

    /** The last node on screen that shows [text]: in an open dialog, the dialog's. */
    fun last(text: String): SemanticsNode {
        text(text)
        return nodes().last { text in it.texts() }
    }

    /** The switch or check box on the line of [label] (the one nearest to it). */
    fun toggleBeside(label: SemanticsNode) =
        nodes().filter { it.config.contains(SemanticsProperties.ToggleableState) }.minBy { kotlin.math.abs(it.boundsInRoot.center.y - label.boundsInRoot.center.y) }

    /** Waits up to 20 s for [condition], idling the screen meanwhile. */
    fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; texts: ${texts()}" }
            idle(100)
        }
    }

    /** Waits until the messages (snackbars) go: each stands over the bottom of the screen while shown. */
    fun untilMessagesGo() {
        while (nodes().any { it.config.contains(SemanticsProperties.LiveRegion) }) idle(500)
    }

    /** Seeds tea (5.75, in drinks) and opens a shift with [cash] from the header, as selling begins. */
    fun openShiftWithTea(cash: String) {
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            container.repository.saveCategory(sa.zalmetra.pos.data.CategoryEntity(id = "drinks", nameAr = "مشروبات", colorArgb = 0xFF4E7D5BL))
            container.repository.addProduct("شاي", 100, 575, null, "drinks", "Tea")
        }
        tap(tag("header-shift"))
        type(tag("shift-cash"), cash)
        tap(tag("shift-confirm"))
        // On a loaded machine the new dialog's first taps can be lost: it is finished if it stays.
        repeat(3) {
            val field = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "shift-cash" } ?: return@repeat
            if (field.config.getOrNull(SemanticsProperties.EditableText)?.text.isNullOrEmpty()) type(field, cash)
            tap(tag("shift-confirm"))
            idle(500)
        }
        text("شاي")
    }

    /** The newest invoice with its lines and payments. */
    fun lastSale(): sa.zalmetra.pos.data.SaleDetails =
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) { container.repository.run { saleDetails(recentInvoices.first().first().id) } }

    /** Answers the document picker that the last tap opened with [file], as the user's choice. */
    fun chooseDocument(file: java.io.File) {
        val shadow = shadowOf(activity as android.app.Activity)
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no document picker opened" }
        shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
        idle(300)
    }

    private fun clickable(node: SemanticsNode): SemanticsNode {
        var n: SemanticsNode? = node
        while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
        return n ?: node
    }

    companion object {
        private fun SemanticsNode.texts(): List<String> =
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

        /** Starts MainActivity from the launcher intent, as the phone's launcher does. */
        fun launch(): Screen {
            stillWindows()
            rearmCompose()
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
            return Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).also { it.idle(300) }
        }

        /**
         * Robolectric delivers a frame as soon as one is asked for, moving its clock on by a
         * frame, and its looper's idle runs until no message is due. A popup (the dropdown
         * menus) polls its anchor's place on screen each frame for as long as it shows, through
         * withInfiniteAnimationFrameNanos, so idling with a menu open ran frames forever. The
         * windows' recomposers are built with a policy that holds such endless frame loops (as
         * Compose's own test rule does), so a popup opens, is laid out and takes taps as a user's.
         */
        @OptIn(InternalComposeUiApi::class)
        private fun stillWindows() {
            val still = object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
            }
            WindowRecomposerPolicy.setFactory { view -> view.createLifecycleAwareWindowRecomposer(still) }
        }

        /**
         * Robolectric empties the main looper between tests, which can drop the message and frame
         * callback that Compose's one main dispatcher per process waits for; handing its callback to
         * the looper and the choreographer again lets it go on.
         */
        private fun rearmCompose() {
            val dispatcher = checkNotNull(AndroidUiDispatcher.Main[ContinuationInterceptor]) as AndroidUiDispatcher
            val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
            Handler(Looper.getMainLooper()).post(callback as Runnable)
            dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        }
    }
}
