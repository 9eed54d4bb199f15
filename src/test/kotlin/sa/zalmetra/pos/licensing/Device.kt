package sa.zalmetra.pos.licensing

import android.app.Activity
import android.app.Application
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider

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
