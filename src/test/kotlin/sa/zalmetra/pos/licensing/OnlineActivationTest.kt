/*
 * Drives OnlineActivation against a LicenseServerStandIn whose url is published in the system
 * property sa.zalmetra.pos.license.server. One test walks the server path of submit, check, device
 * link, new request, recovery and temporary code, with the server refusing each step and the
 * device left inactive. The other shows bad input and a missing request being refused locally with
 * their own messages. stop() closes the server and clears the property after each test.
 */
package sa.zalmetra.pos.licensing

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.license.DeviceLinkCode
import sa.zalmetra.stubs.LicenseServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnlineActivationTest {
    /**
     * Declared first so that the property is set before manager and online are built in the
     * following initializers. JUnit makes a new instance per test, so each test starts its own
     * server.
     */
    private val server = LicenseServerStandIn().also { System.setProperty("sa.zalmetra.pos.license.server", it.url) }
    private val manager = ActivationManager(device())
    /**
     * device() returns the same application as the call above.
     */
    private val online = OnlineActivation(device(), manager)

    @After
    fun stop() {
        server.close()
        System.clearProperty("sa.zalmetra.pos.license.server")
    }

    @Test
    fun requestLinkAndRecoveryEndInTheServersRefusal() = runBlocking {
        val request = online.submit("مطعم الاختبار", "أحمد", "0501234567")
        // The reference is "ACT-" followed by 12 uppercase hex digits.
        assertTrue(request.reference.matches(Regex("ACT-[A-F0-9]{12}")))
        assertEquals("لم يعتمد الدعم هذا الطلب؛ تواصل معه برقم الطلب", online.check())
        // registerDeviceLink returns a code that DeviceLinkCode accepts. Here the linked device is
        // still not activated.
        assertTrue(DeviceLinkCode.isCode(online.registerDeviceLink()))
        // The linked device is not activated, so the stored request is checked again.
        assertEquals("لم يعتمد الدعم هذا الطلب؛ تواصل معه برقم الطلب", online.checkDirect())
        // After a new request, recover reports the server's "not_found".
        online.newRequest()
        assertEquals("not_found", online.recover())
        // A 12-digit code passes local checks (spaces allowed) and reaches the server, whose
        // English refusal is passed through as the message.
        val temporary = assertThrows(IllegalArgumentException::class.java) { runBlocking { online.redeemTemporary("1234 5678 9012") } }
        assertEquals("This temporary code is not valid", temporary.message)
        assertFalse(manager.isActive())
    }

    @Test
    fun inputIsValidatedBeforeTheServerIsAsked() = runBlocking {
        // A dash in the phone number is refused before any request is sent.
        val phone = assertThrows(IllegalArgumentException::class.java) { runBlocking { online.submit("مطعم", "أحمد", "05-12") } }
        assertEquals("أدخل الجوال بالأرقام الإنجليزية", phone.message)
        // Five digits fail the local length check, whose message names 12 digits.
        val short = assertThrows(IllegalArgumentException::class.java) { runBlocking { online.redeemTemporary("12345") } }
        assertEquals("كود التفعيل المؤقت يتكون من12 رقمًا", short.message)
        // check() throws when no request was submitted, while checkDirect() below returns its
        // message instead of throwing.
        assertEquals("أرسل طلب التفعيل أولًا", assertThrows(IllegalArgumentException::class.java) { runBlocking { online.check() } }.message)
        assertEquals("أظهر رمز جهازك أولًا ثم تحقق من التفعيل", online.checkDirect())
    }
}
