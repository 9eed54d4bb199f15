/*
 * Holds two helpers for running a JobService by hand and tests FollowupService on a device without
 * the FOLLOWUP licence grant. jobParameters builds the platform's JobParameters through
 * reflection. runToEnd starts a job with them and polls the job's shadow until it reports
 * finished; CustomerWorkspaceTest uses runToEnd too. The tests check that refused calls leave no
 * binding file, no export and no status change behind. They also check that the role check comes
 * before the licence check.
 */
package sa.zalmetra.pos.followup

import android.app.job.JobParameters
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.UserEntity

/** Parameters for running a JobService by hand (the scheduler shadow records jobs but never runs them). */
internal fun jobParameters(id: Int): JobParameters = ReflectionHelpers.callConstructor(
    JobParameters::class.java,
    ClassParameter.from(android.os.IBinder::class.java, null), ClassParameter.from(String::class.java, null),
    ClassParameter.from(Int::class.javaPrimitiveType, id), ClassParameter.from(android.os.PersistableBundle::class.java, null),
    ClassParameter.from(android.os.Bundle::class.java, null), ClassParameter.from(android.content.ClipData::class.java, null),
    ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Boolean::class.javaPrimitiveType, false),
    ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(Boolean::class.javaPrimitiveType, false),
    ClassParameter.from(Array<Uri>::class.java, null), ClassParameter.from(Array<String>::class.java, null),
    ClassParameter.from(android.net.Network::class.java, null),
)

/** Starts the job [service] with the parameters of [id] and waits up to 10 s for it to finish. */
internal fun runToEnd(service: android.app.job.JobService, id: Int): org.robolectric.shadows.ShadowJobService {
    // onStartJob must return true, meaning the work goes on after the call returns and reports
    // when it is done.
    assertTrue(service.onStartJob(jobParameters(id)))
    val shadow = shadowOf(service)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 10 ms and stops once the shadow marks the job finished or 10 s have passed.
    while (!shadow.isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(10)
    // A job still running at the deadline fails the test here.
    assertTrue(shadow.isJobFinished)
    return shadow
}

/** Follow-up on a device with no licence: every job runs to the FOLLOWUP grant's refusal. */
@RunWith(RobolectricTestRunner::class)
class FollowupServiceTest {
    private val app = ApplicationProvider.getApplicationContext<SmcoPosApplication>()
    private val c = app.container
    private val service = c.followup
    /**
     * Path of the binding file; the tests check that it stays absent, or unchanged when written by
     * hand.
     */
    private val source = File(service.files.folder, "source.enc")
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }
    /**
     * Each user gets permissionsCsv "*", so between tests only the role differs.
     */
    private fun user(id: String, role: String) = io {
        c.database.securityDao().upsertUser(UserEntity(id, id, displayName = id, passwordHash = "h", passwordSalt = "s", role = role, permissionsCsv = "*"))
    }

    @Test
    fun pairingRefreshDisconnectAndRecoveryExportAreRefusedWithoutTheGrant() {
        user("admin", "ADMIN")
        val refusal = "SMCO متابعة غير مشمولة في الترخيص. اطلب إضافتها من المالك."
        val target = File(app.cacheDir, "recovery.smco")
        val password = "correct horse battery".toCharArray()
        // Five operations, each expected to fail with the same licence refusal as an
        // IllegalArgumentException.
        listOf<suspend () -> Unit>(
            { service.pair("admin") }, { service.startPairing("admin") }, { service.refresh("admin") },
            { service.disconnect("admin") }, { service.exportRecovery("admin", password, app, Uri.fromFile(target)) },
        ).forEach { job -> assertEquals(refusal, assertThrows(IllegalArgumentException::class.java) { io { job() } }.message) }
        // Nothing enrolled, stored or written; the password is wiped even on refusal.
        assertFalse(source.exists())
        assertFalse(target.exists())
        // Every char of the password array has been set to zero, even though exportRecovery was
        // refused.
        assertTrue(password.all { it == '\u0000' })
        assertFalse(service.configured())
        // The status still equals a default FollowupStatus, so nothing was published.
        assertEquals(FollowupStatus(), service.status.value)
    }

    @Test
    fun aNonAdminIsRefusedBeforeTheLicenceIsAsked() {
        user("cashier", "CASHIER")
        // The cashier gets the role message rather than the licence one, so the role check runs
        // first.
        val error = assertThrows(IllegalArgumentException::class.java) { io { service.pair("cashier") } }
        assertEquals("إدارة الخدمة تتطلب مدير نظام مصرحًا", error.message)
        assertFalse(source.exists())
    }

    @Test
    fun thePeriodicTickDoesNothingWithoutTheGrantEvenWhenBound() {
        // A stored, enabled binding: without the grant the tick neither calls the service nor touches the status.
        service.files.writeEncrypted(source, JSONObject().put("companyId", "c").put("privateKey", "k").put("sourceId", "s").put("token", "t"))
        assertTrue(service.configured())
        // The raw bytes are kept to prove that the tick and the job leave the file untouched.
        val before = source.readBytes()
        io { service.tick() }
        // The scheduled job is started by hand with id 7392.
        val shadow = runToEnd(Robolectric.buildService(FollowupJob::class.java).create().get(), 7392)
        // Unlike the catalogue job in CustomerWorkspaceTest, this job asks for no retry.
        assertFalse(shadow.isRescheduleNeeded)
        assertEquals(FollowupStatus(), service.status.value)
        assertTrue(before.contentEquals(source.readBytes()))
    }
}
