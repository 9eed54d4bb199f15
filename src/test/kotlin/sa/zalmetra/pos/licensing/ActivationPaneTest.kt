/*
 * Drives the Compose ActivationPane inside an activity under Robolectric by finding semantics
 * nodes by test tag and invoking their SetText and OnClick actions. A LicenseServerStandIn starts
 * with each test instance, and its url goes into a system property before the test builds an
 * ActivationManager. stop closes the server, clears the property and resets the shared
 * ActivationResult.state. enter types a code, clicks activate and pumps the main looper until the
 * message text changes.
 */
package sa.zalmetra.pos.licensing

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sa.zalmetra.stubs.LicenseServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivationPaneTest {
    /**
     * Runs as the test instance is built, so the property is in place before the test body creates
     * the manager.
     */
    private val server = LicenseServerStandIn().also { System.setProperty("sa.zalmetra.pos.license.server", it.url) }

    @After
    fun stop() {
        server.close()
        System.clearProperty("sa.zalmetra.pos.license.server")
        // ActivationResult.state outlives a single test, so it is set back to null here.
        ActivationResult.state.value = null
    }

    /**
     * Searches the view tree depth-first for the first view that is a ViewRootForTest, the host
     * that owns the semantics tree.
     */
    private fun root(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Flattens the unmerged semantics tree in pre-order, each parent before its children.
     */
    private fun ViewRootForTest.nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * When no node carries the tag, the error lists every node's tag and texts.
     */
    private fun ViewRootForTest.tagged(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag } ?: error(nodes().map { it.config.getOrNull(SemanticsProperties.TestTag) to it.texts() }.toString())

    /**
     * Returns null when the tag is absent; single() throws if the node holds more than one text.
     */
    private fun ViewRootForTest.textAt(tag: String) =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }?.texts()?.single()

    private fun ViewRootForTest.enter(code: String): String {
        tagged("activation-code").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(code))
        // Gives the text change time to settle before the current message is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The current message is kept for comparison. A code that produces the same message again
        // never ends the loop and reaches the error below.
        val before = textAt("activation-message")
        tagged("activation-activate").config[SemanticsActions.OnClick].action!!.invoke()
        // The main looper and the IO work it waits on run until the message changes, for at most 10 s.
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            textAt("activation-message")?.takeIf { it != before }?.let { return it }
            Thread.sleep(20)
        }
        error("no new message")
    }

    @Test
    fun typedAndTemporaryCodesEndInTheLicenceRefusal() {
        val manager = ActivationManager(device())
        val activity = composeActivity()
        activity.setContent { ActivationPane(manager) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val pane = checkNotNull(root(activity.window.decorView))
        assertEquals("الجهاز غير مفعّل", pane.tagged("activation-description").texts().single())

        val refusal = "الرخصة غير سارية أو غير صحيحة أو تخص جهازًا آخر"
        // A code with the SMCO2 prefix but no signed body gets the refusal, and ActivationResult
        // then holds false paired with it.
        assertEquals(refusal, pane.enter("SMCO2.not-a-signed-licence"))
        assertEquals(false to refusal, ActivationResult.state.value)
        // A 12-digit code is a temporary permit: the licence server is asked and refuses it.
        assertEquals("This temporary code is not valid", pane.enter("1234 5678 9012"))
    }
}
