/*
 * Checks the two encrypted stores that follow-up uses. FollowupFiles seals JSON into files in its
 * folder, and FollowupRecovery seals bytes under a password for export and import. Each test first
 * round-trips a value, then checks the exception raised by a renamed file, a wrong password or a
 * buffer that is not a recovery file.
 */
package sa.zalmetra.pos.followup

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.GeneralSecurityException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.stubs.AndroidKeyStoreStandIn

/** The binding file at rest and the recovery file the pane exports and imports. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FollowupFilesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun bindingIsSealedOnDiskAndBoundToItsName() {
        // install runs before FollowupFiles is built; the recovery test never calls it.
        AndroidKeyStoreStandIn.install()
        val files = FollowupFiles(app)
        val source = File(files.folder, "source.enc")
        files.writeEncrypted(source, JSONObject().put("token", "secret-token"))
        // ISO_8859_1 maps every byte to one char, so this search sees the raw file without any
        // decoding errors.
        assertFalse(String(source.readBytes(), Charsets.ISO_8859_1).contains("secret-token"))
        assertEquals("secret-token", files.readEncrypted(source).getString("token"))
        // A copy under another name does not open.
        val copy = File(files.folder, "workspace.enc").also { source.copyTo(it) }
        // The same bytes under the name workspace.enc fail to open with GeneralSecurityException.
        assertThrows(GeneralSecurityException::class.java) { files.readEncrypted(copy) }
    }

    @Test
    fun recoveryFileNeedsItsPassword() {
        val sealed = FollowupRecovery.encrypt("""{"token":"t"}""".toByteArray(), "correct horse".toCharArray())
        assertEquals("""{"token":"t"}""", String(FollowupRecovery.decrypt(sealed, "correct horse".toCharArray())))
        // The pane shows the wrong-password message for GeneralSecurityException.
        assertThrows(GeneralSecurityException::class.java) { FollowupRecovery.decrypt(sealed, "wrong horse".toCharArray()) }
        // A buffer that is not in the recovery format fails with IllegalArgumentException and its
        // own message, not with the password error.
        val other = assertThrows(IllegalArgumentException::class.java) { FollowupRecovery.decrypt(ByteArray(100), "correct horse".toCharArray()) }
        assertEquals("هذا ليس ملف استعادة ربط SMCO متابعة لأندرويد", other.message)
    }
}
