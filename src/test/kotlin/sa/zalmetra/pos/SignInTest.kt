package sa.zalmetra.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.shared.AppLanguage

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /** A new device starts on the first-admin screen; the admin it creates signs in and out. */
    private fun Screen.createAdmin(pin: String) {
        text("أهلًا بك في SMCO")
        type(field("الرقم السري"), pin)
        type(field("تأكيد الرقم السري"), pin)
        tap("إنشاء الحساب")
        text("تسجيل الخروج")
    }

    @Test
    fun firstAdminLogInWrongPinAndLogOut() {
        val screen = Screen.launch()
        screen.createAdmin("1234")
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
        screen.createAdmin("4321")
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
}
