package sa.zalmetra.pos

import android.provider.Settings
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import sa.zalmetra.stubs.AndroidKeyStoreStandIn

/**
 * What every phone has before the app's process starts and Robolectric leaves out: an ANDROID_ID
 * and the "AndroidKeyStore" provider (a stand-in). Robolectric runs this before it creates
 * SmcoPosApplication for each test (listed in META-INF/services).
 */
class Phone : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        AndroidKeyStoreStandIn.install()
        // Each test is a new process on a phone: FileProvider's roots, kept per process, point at
        // the data folder of this start, not of an earlier test.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
