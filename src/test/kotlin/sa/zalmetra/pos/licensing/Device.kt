package sa.zalmetra.pos.licensing

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider

/** The application, with the ANDROID_ID every phone has and Robolectric leaves unset. */
fun device(): Application = ApplicationProvider.getApplicationContext<Application>().also {
    Settings.Secure.putString(it.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
}
