package sa.zalmetra.pos

import android.provider.Settings
import androidx.core.content.FileProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import sa.zalmetra.stubs.AndroidKeyStoreStandIn

/**
 * What every phone has before the app's process starts and Robolectric leaves out: an ANDROID_ID
 * and the "AndroidKeyStore" provider (a stand-in). Robolectric runs this before it creates
 * SmcoPosApplication for each test (listed in META-INF/services). A new process also starts with
 * FileProvider's roots unread, while Robolectric keeps the roots read under the last test's data folder.
 */
class Phone : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        AndroidKeyStoreStandIn.install()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}
