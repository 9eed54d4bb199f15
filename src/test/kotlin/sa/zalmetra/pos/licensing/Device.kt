package sa.zalmetra.pos.licensing

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric

/** The application, with the ANDROID_ID every phone has and Robolectric leaves unset. */
fun device(): Application = ApplicationProvider.getApplicationContext<Application>().also {
    Settings.Secure.putString(it.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
}

/** Every text on the Compose screen of [activity]. */
fun screenTexts(activity: Activity): List<String> {
    fun root(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach(::walk)
    }
    walk(checkNotNull(root(activity.window.decorView)).semanticsOwner.unmergedRootSemanticsNode)
    return out
}

/**
 * An activity to compose in. Robolectric empties the main looper between tests, which can drop the
 * message and the frame callback that Compose's main dispatcher (one per process) was waiting for
 * after an earlier test's composition; that dispatcher then runs no effect and no recomposition
 * again. Handing its callback to the looper and the choreographer once more lets it go on.
 */
fun composeActivity(): ComponentActivity {
    val dispatcher = checkNotNull(AndroidUiDispatcher.Main[ContinuationInterceptor]) as AndroidUiDispatcher
    val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
    Handler(Looper.getMainLooper()).post(callback as Runnable)
    dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
    return Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
}
