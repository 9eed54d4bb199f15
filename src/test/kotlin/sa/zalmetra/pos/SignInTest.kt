package sa.zalmetra.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.shared.AppLanguage

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun firstAdminLogInWrongPinAndLogOut() {
        val screen = Screen.launch()
        screen.firstAdmin("1234")
        val admin = runBlocking(Dispatchers.IO) { screen.container.database.securityDao().findUserById("local-admin") }
        assertEquals("ADMIN", admin?.role)

        screen.tap("تسجيل الخروج")
        screen.text("دخول")
        screen.type(screen.field("الرقم السري"), "9999")
        screen.tap("دخول")
        screen.text("بيانات الدخول غير صحيحة")
        assertFalse(screen.has("تسجيل الخروج"))

        screen.type(screen.field("الرقم السري"), "1234", replace = true)
        screen.tap("دخول")
        screen.text("تسجيل الخروج")
    }

    @Test
    fun languageToggleFlipsTextsAndDirection() {
        val screen = Screen.launch()
        screen.firstAdmin("4321")
        // The trial notice's text comes first in its row: right of its button from right to left.
        val notice = "نسخة تجريبية: متبقٍ 100 فاتورة"
        assertTrue(screen.text(notice).boundsInRoot.left > screen.text("تفعيل البرنامج").boundsInRoot.left)
        screen.tap("English")
        screen.text("Sign out")
        assertTrue(AppLanguage.english)
        assertTrue(screen.text(notice).boundsInRoot.left < screen.text("تفعيل البرنامج").boundsInRoot.left)
        screen.tap("العربية")
        screen.text("تسجيل الخروج")
    }

    private fun Screen.signIn(pin: String) {
        type(field("الرقم السري"), pin)
        tap("دخول")
        text("تسجيل الخروج")
    }

    @Test
    fun switchUserSignsInAnotherEmployeeWithoutSigningOut() {
        val screen = Screen.launch()
        screen.firstAdmin("1234")
        runBlocking(Dispatchers.IO) {
            screen.container.operations.createUser("cashier1", "خالد", "2468".toCharArray(), "CASHIER", AccessControl.permissionsForRole("CASHIER"), "local-admin")
        }
        screen.tap("تبديل المستخدم")
        // The employee list is sorted by name, so خالد comes first and is chosen already (a tap on
        // the chooser opens a menu popup whose frames never let Robolectric's looper go idle).
        screen.text("خالد (cashier1)")
        screen.signIn("2468")
        assertEquals("cashier1", screen.activity.viewModel.currentUser.value?.username)
    }

    /** The session is kept for the next start only when "auto-login on this device" was ticked. */
    @Test
    fun theNextStartIsSignedInOnlyAfterASignInWithAutoLogin() {
        val first = Screen.launch()
        first.firstAdmin("1234")
        first.tap("تسجيل الخروج")
        first.signIn("1234")
        first.controller.pause().stop().destroy()
        val second = Screen.launch()
        second.text("دخول")
        second.tap(second.find(what = "the auto-login box") { it.config.getOrNull(SemanticsProperties.ToggleableState) != null })
        second.signIn("1234")
        second.controller.pause().stop().destroy()
        Screen.launch().text("تسجيل الخروج")
    }

    // The recovery request's format strings are among the licence code's blanked ones
    // (RecoveryProtocol), so on this build no request is made: the dialog shows the refusal, offers
    // no field for the owner's code, and the PIN stays as it was.
    @Test
    fun offlineRecoveryMakesNoRequestAndResetsNothingWithoutTheOwnersCode() {
        val screen = Screen.launch()
        screen.firstAdmin("1234")
        val before = runBlocking(Dispatchers.IO) { screen.container.database.securityDao().findUserById("local-admin") }!!.passwordHash
        screen.tap("تسجيل الخروج")
        screen.tap(screen.find(what = "the forgotten-PIN button") { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("نسيت كلمة المرور") == true })
        screen.text("استعادة الرقم السري")
        screen.text("Failed requirement.")
        assertFalse(screen.has("كود الاستعادة"))
        screen.tap("حفظ الرقم الجديد")
        assertEquals(before, runBlocking(Dispatchers.IO) { screen.container.database.securityDao().findUserById("local-admin") }!!.passwordHash)
        screen.tap("إغلاق")
        screen.signIn("1234")
    }
}
