package sa.zalmetra.pos.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.runtime.collectAsState
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.menu.MenuBridgeService
import sa.zalmetra.pos.menu.MenuSettingsPane
import sa.zalmetra.stubs.TcpPrinterStandIn
import telegram.standin.BotApiStandIn

/** The settings panes' jobs, each from the pane as a signed-in admin uses it to the stored or sent result. */
@RunWith(RobolectricTestRunner::class)
class SettingsPanesTest {
    @Test
    fun aTcpPrinterAddedInThePrintersPanePrintsItsTestPage() = TcpPrinterStandIn().use { printer ->
        val pane = Pane { PrintersPane(it) }
        pane.click("إضافة طابعة")
        pane.type("اسم الطابعة", "Front")
        pane.type("العنوان", "127.0.0.1")
        pane.type("المنفذ", printer.port.toString())
        pane.click("حفظ")
        pane.waitFor("the printer") { pane.io { pane.container.database.printingDao().getEnabledPrinters() }.any { it.name == "Front" && it.port == printer.port } }
        pane.click("اختبار")
        val page = checkNotNull(printer.nextJob()) { "nothing printed; events: ${pane.events}" }
        // ESC @ (initialise) opens the page.
        assertEquals(listOf<Byte>(0x1B, 0x40), page.take(2))
    }

    @Test
    fun theCompanyProfileIsSavedWithItsBusinessActivity() {
        val pane = Pane { CompanyPane(it) }
        pane.type("اسم المنشأة", "مقهى الورد")
        pane.clickTag("business-activity-CAFE")
        pane.click("حفظ")
        pane.waitFor("the saved profile") { pane.io { pane.container.database.settingsDao().getCompanyProfile() }?.companyName == "مقهى الورد" }
        assertEquals("CAFE", pane.io { pane.container.database.settingsDao().getCompanyProfile() }?.businessActivity)
    }

    @Test
    fun aBackupMadeNowIsStagedForRestoreAtTheNextStart() {
        val pane = Pane { BackupPane(it) }
        val backup = File(pane.activity.cacheDir, "backup.zip")
        fun answer(button: String) {
            pane.click(button)
            val request = checkNotNull(shadowOf(pane.activity).nextStartedActivityForResult)
            shadowOf(pane.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
        }
        answer("نسخ احتياطي الآن")
        pane.waitFor("the backup") { pane.events.any { it is PosEvent.Message && it.text == "تم إنشاء النسخة الاحتياطية" } }
        pane.io { pane.container.backupService.verifyExport(Uri.fromFile(backup)) }
        answer("استرجاع نسخة")
        pane.waitFor("the staged restore") { File(pane.activity.filesDir, "pending-restore.db").exists() }
    }

    @Test
    fun theClosingReportTestMessageGoesToTheTelegramChat() = BotApiStandIn("123:abc").use { telegram ->
        System.setProperty("sa.zalmetra.pos.telegram.api", telegram.url)
        try {
            val pane = Pane { ClosingReportPane(it) }
            pane.type("رمز البوت", "123:abc")
            pane.type("معرّف المحادثة", "42")
            pane.click("إرسال رسالة اختبار")
            pane.waitFor("the test message") { telegram.messagesTo("42").isNotEmpty() }
            assertTrue(telegram.messagesTo("42").single().contains("نجح اختبار إرسال تقارير الإقفال"))
        } finally {
            System.clearProperty("sa.zalmetra.pos.telegram.api")
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp") // a till's tablet screen
    fun theMenuPairingDialogShowsAnInvitationOnTheShopNetwork() {
        // The till is on the shop's Wi-Fi at 192.168.1.20 (LinkProperties' setters are hidden API).
        val app = ApplicationProvider.getApplicationContext<SmcoPosApplication>()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        val address = LinkAddress::class.java.getConstructor(InetAddress::class.java, Int::class.javaPrimitiveType).newInstance(InetAddress.getByName("192.168.1.20"), 24)
        val link = LinkProperties().also { LinkProperties::class.java.getMethod("addLinkAddress", LinkAddress::class.java).invoke(it, address) }
        connectivity.allNetworks.forEach { shadowOf(connectivity).setNetworkCapabilities(it, wifi); shadowOf(connectivity).setLinkProperties(it, link) }

        val pane = Pane { MenuSettingsPane(app.container.menuBridge, it.currentUser.collectAsState().value?.id) }
        pane.click("إضافة جهاز")
        pane.text("192.168.1.20")
        // The dialog starts the bridge's foreground service, which Android then creates.
        pane.waitFor("the bridge service to be started") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(MenuBridgeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The invitation's seconds count down from 120 while its QR (host, port, PIN, fingerprint) is shown.
        try {
            pane.waitFor("the bridge's connection") { app.container.menuBridge.connectionRunning() }
            // Asks again in case the dialog's wait for the service ran out first.
            pane.click("تحديث")
            pane.waitFor("the invitation countdown") { pane.texts().any { it.toIntOrNull() in 1..120 } }
        } finally {
            service.destroy()
        }
    }
}
