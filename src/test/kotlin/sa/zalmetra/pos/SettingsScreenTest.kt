package sa.zalmetra.pos

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.net.InetAddress
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.menu.MenuBridgeService
import sa.zalmetra.shared.MenuPairingQr
import sa.zalmetra.stubs.TcpPrinterStandIn
import sa.zalmetra.stubs.UpdateFeedStandIn
import telegram.standin.BotApiStandIn

// The settings panes, each opened from the drawer of a cashier's tablet as the first admin.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SettingsScreenTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own launched activity
     * and a first admin created with the default PIN.
     */
    private val screen = Screen.launch().also { it.firstAdmin() }
    /**
     * A getter rather than a stored value, so it always reads the container of the current
     * activity.
     */
    private val db get() = screen.container.database
    /**
     * Runs the suspend block on the IO dispatcher and blocks the test thread until it returns, for
     * direct repository and DAO access outside the UI.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun aTcpPrinterAddedInTheEditorPrintsItsTestPageOpensItsDrawerAndKeepsItsLanguage() = TcpPrinterStandIn().use { printer ->
        screen.setting("الطابعات")
        screen.tap("إضافة طابعة")
        screen.type(screen.field("اسم الطابعة"), "Front")
        screen.type(screen.field("العنوان"), "127.0.0.1")
        screen.type(screen.field("المنفذ"), printer.port.toString(), replace = true)
        // Pressed through accessibility rather than tapped, because this option may sit below the
        // visible part of the editor's scrolling list.
        screen.press(screen.text("المنفذ 2"))
        screen.tap("حفظ")
        screen.tap("اختبار")
        // ESC @ (initialise) opens the test page.
        assertEquals(listOf<Byte>(0x1B, 0x40), checkNotNull(printer.nextJob()) { screen.texts().toString() }.take(2))
        screen.tap("صندوق")
        // The PIN2 pulse: ESC p 0.
        assertArrayEquals(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()), printer.nextJob())
        screen.tap("اللغة وتنسيق الطباعة")
        // Uses last so the choice comes from the open dialog and not from any matching text behind
        // it.
        screen.tap(screen.last("English"))
        screen.tap(screen.last("حفظ"))
        screen.idle(500)
        // single() requires exactly one enabled printer, so this also checks that the editor saved
        // one printer and no duplicate.
        assertEquals("EN", io { db.printingDao().getEnabledPrinters() }.single().receiptLanguage)
    }

    @Test
    fun aTemplateChosenForAPrinterIsPreviewedAndSaved() {
        // Inserted straight into the database so that the templates pane has a printer to assign a
        // template to, without going through the editor.
        io { db.printingDao().upsertPrinter(PrinterEntity("p1", "Front", "CASHIER", "TCP", "127.0.0.1")) }
        screen.open("نماذج الفواتير")
        screen.tap("مختصر")
        // The rendered preview is found by its tag, which includes the chosen template's id, so
        // this waits until the preview for that template is on screen.
        screen.tag("receipt-rendered-COMPACT")
        screen.tap("حفظ نماذج الفواتير")
        screen.idle(500)
        assertEquals("COMPACT", io { db.printingDao().getEnabledPrinters() }.single().templateId)
    }

    @Test
    fun theCompanyProfileIsSavedWithItsBusinessActivity() {
        screen.setting("بيانات المنشأة")
        screen.type(screen.field("اسم المنشأة"), "مقهى الورد", replace = true)
        screen.press(screen.tag("business-activity-CAFE"))
        screen.press(screen.text("حفظ"))
        screen.idle(500)
        // Both fields are compared as one pair, so a null profile shows up as a pair of nulls in
        // the failure message.
        val profile = io { db.settingsDao().getCompanyProfile() }
        assertEquals("مقهى الورد" to "CAFE", profile?.companyName to profile?.businessActivity)
    }

    @Test
    fun diningLocationsAndARenamedOrderTypeAreSaved() {
        screen.open("أنواع الطلبات والطاولات")
        // The dining locations field is reached by its tag, and its text is expected back
        // unchanged in diningLocations.
        screen.type(screen.tag("dining-locations"), "طاولة 1")
        screen.type(screen.field("اسم يظهر بدل محلي"), "صالة")
        screen.press(screen.text("حفظ"))
        screen.idle(500)
        val profile = checkNotNull(io { db.settingsDao().getCompanyProfile() })
        assertEquals("طاولة 1", profile.diningLocations)
        // The order types are stored as JSON, so only the presence of the new name is checked, and
        // the JSON is the failure message.
        assertTrue(profile.serviceTypesJson, profile.serviceTypesJson.contains("صالة"))
    }

    @Test
    fun theChosenThemeAndGridAreKeptForTheSaleScreen() {
        screen.open("المظهر")
        screen.tap(screen.tag("theme-emerald"))
        screen.tap("5")
        // Mode 0 is MODE_PRIVATE; the test reads the same "appearance" file the sale screen reads
        // its theme and grid width from.
        val appearance = screen.activity.getSharedPreferences("appearance", 0)
        assertEquals("emerald" to 5, appearance.getString("theme", null) to appearance.getInt("grid_columns", 0))
    }

    @Test
    fun aBackupMadeNowIsVerifiedTheRestoreStagedAndTheProductsCopied() {
        // Both files are in the cache directory, and chooseDocument hands them back as the
        // picker's result.
        val backup = File(screen.activity.cacheDir, "backup.zip")
        val products = File(screen.activity.cacheDir, "products.zip")
        screen.open("النسخ الاحتياطي")
        screen.tap("نسخ احتياطي الآن")
        screen.chooseDocument(backup)
        screen.text("تم إنشاء النسخة الاحتياطية")
        // Throws if the written archive fails the service's own check, which fails the test.
        io { screen.container.backupService.verifyExport(Uri.fromFile(backup)) }
        screen.tap("استرجاع نسخة")
        screen.chooseDocument(backup)
        screen.text("تم فحص النسخة وستُسترجع عند فتح التطبيق مرة أخرى")
        // Restoring only stages the database file here; the message above says it is applied the
        // next time the app opens.
        assertTrue(File(screen.activity.filesDir, "pending-restore.db").exists())
        screen.press(screen.text("حفظ نسخة المنتجات"))
        screen.chooseDocument(products)
        screen.text("تم حفظ نسخة المنتجات")
        assertTrue(products.length() > 0)
    }

    @Test
    fun theClosingReportTestMessageReachesTheTelegramChat() = BotApiStandIn("123:abc").use { telegram ->
        System.setProperty("sa.zalmetra.pos.telegram.api", telegram.url)
        try {
            screen.open("إرسال تقرير الإقفال")
            screen.type(screen.field("رمز البوت"), "123:abc")
            screen.type(screen.field("معرّف المحادثة"), "42")
            screen.tap("إرسال رسالة اختبار")
            screen.find(what = "the test message") { telegram.messagesTo("42").isNotEmpty() }
            assertTrue(telegram.messagesTo("42").single().contains("نجح اختبار إرسال تقارير الإقفال"))
        } finally {
            System.clearProperty("sa.zalmetra.pos.telegram.api")
        }
    }

    @Test
    fun resettingTheDemoDataDeletesTheCatalogOnceTheWordIsTyped() {
        io { screen.container.repository.saveCategory(CategoryEntity(id = "drinks", nameAr = "مشروبات", colorArgb = 0xFF4E7D5BL)) }
        screen.open("تهيئة بيانات التجربة")
        screen.tap("حذف الأصناف والأقسام نهائيًا")
        screen.type(screen.field("التأكيد"), "حذف")
        screen.tap("تنفيذ التهيئة")
        screen.text("تم حذف بيانات التجربة المحددة؛ الاسترجاع متاح فقط من نسخة احتياطية")
        // An empty list shows that the category saved at the start was deleted together with the
        // rest of the catalogue.
        assertEquals(emptyList<CategoryEntity>(), io { db.catalogDao().observeCategories().first() })
    }

    @Test
    fun theMenuDesignNoticeAndAutoConnectAreKept() {
        screen.open("إعدادات المنيو المحلي")
        screen.tap("شاشة المنيو")
        // The last design in the shared enum is chosen, and its code is both the tag's suffix and
        // the value expected in the preferences.
        screen.tap(screen.tag("menu-design-${sa.zalmetra.shared.MenuDesign.entries.last().code}"))
        screen.tap("شاشة الطلبات")
        screen.type(screen.field("بعد تحصيل الفاتورة"), "خذ طلبك")
        screen.tap("حفظ العبارات")
        screen.text("تم حفظ العبارات؛ تصل للأجهزة المتصلة تلقائيًا")
        screen.tap("الربط والإعدادات المتقدمة")
        // toggleBeside picks the switch whose vertical centre is nearest the label's, so the label
        // must be on screen when it is searched for.
        screen.tap(screen.toggleBeside(screen.text("تشغيل المنيو")))
        val prefs = screen.activity.getSharedPreferences("appearance", 0)
        assertEquals(sa.zalmetra.shared.MenuDesign.entries.last().code, prefs.getString("menu_design", null))
        assertEquals("خذ طلبك", prefs.getString("menu_label_ready", null))
        assertTrue(prefs.getBoolean("menu_enabled", false))
    }

    @Test
    fun theMenuPairingDialogShowsAnInvitationOnTheShopNetwork() {
        // The till is on the shop's Wi-Fi at 192.168.1.20 (LinkProperties' setters are hidden API).
        val app = screen.activity.application
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // The constructor and addLinkAddress are reached by reflection because they are hidden
        // from the public SDK, as the comment above notes.
        val address = LinkAddress::class.java.getConstructor(InetAddress::class.java, Int::class.javaPrimitiveType).newInstance(InetAddress.getByName("192.168.1.20"), 24)
        val link = LinkProperties().also { LinkProperties::class.java.getMethod("addLinkAddress", LinkAddress::class.java).invoke(it, address) }
        connectivity.allNetworks.forEach { shadowOf(connectivity).setNetworkCapabilities(it, wifi); shadowOf(connectivity).setLinkProperties(it, link) }

        screen.open("إعدادات المنيو المحلي")
        screen.tap("إضافة جهاز")
        screen.text("192.168.1.20")
        // The dialog starts the bridge's foreground service, which Android then creates.
        screen.find(what = "the bridge service") { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records the start request; building the service from that intent and
        // running create and startCommand gives the bridge a running service instance.
        val service = Robolectric.buildService(MenuBridgeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        try {
            screen.find(what = "the bridge's connection") { screen.container.menuBridge.connectionRunning() }
            // Asks again in case the dialog's wait for the service ran out first.
            screen.tap(screen.last("تحديث"))
            // The invitation's seconds count down from 120 while its QR (host, port, PIN, fingerprint) is shown.
            screen.find(what = "the invitation countdown") { n -> n.texts().any { it.toIntOrNull() in 1..120 } }
        } finally {
            // Destroying the service in finally stops it even when a wait above times out.
            service.destroy()
        }
    }

    @Test
    fun anOrderFromAPairedMenuTabletIsImportedIntoTheCartAndPaid() {
        io {
            screen.container.repository.saveCategory(CategoryEntity(id = "drinks", nameAr = "مشروبات", colorArgb = 0xFF4E7D5BL))
            screen.container.repository.addProduct("شاي", 100, 575, null, "drinks", "Tea")
        }
        // Opens a shift with 150 in cash from the header first, since the sale screen needs an
        // open shift to take payment.
        screen.tap(screen.tag("header-shift"))
        screen.type(screen.tag("shift-cash"), "150")
        screen.tap(screen.tag("shift-confirm"))
        val bridge = screen.container.menuBridge
        bridge.start(0)
        try {
            // The tablet's side, over TLS on loopback: pair with the invitation's PIN, then order.
            val admin = io { db.securityDao().observeUsers().first().single().id }
            // The invitation is made for the single user, the first admin, with loopback as the
            // host the tablet will connect to.
            val qr = io { bridge.pairingInvitation(admin, "127.0.0.1") }
            val attempt = UUID.randomUUID().toString()
            // prepare is sent with the invitation's PIN and returns the bearer token; commit is
            // then sent under the same pairAttempt, and later calls carry that token.
            val token = qr.call("/pair/prepare", JSONObject().put("pin", qr.pin).put("pairAttempt", attempt).put("kind", "MENU").put("name", "Table 1").put("wireMin", 2).put("wireMax", 2)).getString("token")
            qr.call("/pair/commit", JSONObject().put("pairAttempt", attempt), token)
            val tea = io { db.catalogDao().observeProducts().first() }.single { it.nameAr == "شاي" }
            // Two teas at 575 minor units each, so the invoice paid below comes to 2 × 575 = 1150.
            qr.call("/orders", JSONObject().put("id", UUID.randomUUID().toString()).put("reset", 0).put("type", "TAKEAWAY")
                .put("items", JSONArray().put(JSONObject().put("id", tea.id).put("quantity", 2).put("price", 575).put("choices", JSONArray()))), token)

            screen.open("طلبات المنيو")
            screen.tap("مراجعة وإتمام")
            screen.text("تم نقل طلب المنيو للسلة؛ راجع الطلب قبل السداد")
            screen.open("نقطة البيع")
            screen.tap(screen.tag("pay-cash"))
            screen.text("تم حفظ الفاتورة")
            assertEquals(1150L, io { screen.container.repository.recentInvoices.first() }.single().grandTotalMinor)
        } finally {
            // Stopping the bridge in finally releases it even when an assertion fails.
            bridge.stop()
        }
    }

    @Test
    fun theAppsPageOpensTheMenuDevices() {
        screen.open("تطبيقات SMCO")
        // Pressed through accessibility, as the button may lie below the visible part of the apps
        // page.
        screen.press(screen.text("إدارة الأجهزة والأكواد"))
        screen.text("الأجهزة المرتبطة")
    }

    @Test
    fun supportDiagnosticsAreConsentedToAndSentNow() {
        screen.open("الدعم والمساعدة")
        screen.tap("تشخيص الفوترة للمسؤول")
        screen.tap(screen.toggleBeside(screen.text("أوافق على إرسال التشخيص المختصر تلقائيًا عند توفر الإنترنت")))
        screen.text("تم تفعيل إرسال التشخيص بموافقتك")
        assertTrue(screen.container.fiscalDiagnostics.enabled)
        // A till in the trial has no phase-two history (that would make it read-only), so it has no problem to report.
        screen.press(screen.text("إرسال التشخيص الآن"))
        // Since nothing fiscal has happened on a new device, sending now finds no problem and
        // reports that instead of sending anything.
        screen.text("لا توجد مشاكل ضريبية جديدة لإرسالها")
    }

    @Test
    fun aFollowupRecoveryImportRunsToTheLicenceRefusal() {
        // The file holds a fixed 64-byte pattern; the test only follows the import as far as the
        // licence check, which shows its refusal.
        val file = File(screen.activity.cacheDir, "recovery.smco").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        screen.open("SMCO متابعة")
        screen.press(screen.text("استيراد"))
        screen.type(screen.field("كلمة مرور الملف"), "passphrase-123")
        screen.tap(screen.last("متابعة"))
        screen.chooseDocument(file)
        // The file-level texts reads only the Text property, so the node must show exactly that
        // one message.
        assertEquals(listOf("SMCO متابعة غير مشمولة في الترخيص. اطلب إضافتها من المالك."), screen.tag("followup-error").texts())
    }

    @Test
    fun updateSettingsAreKeptAndACheckFindsTheFeedsRelease() {
        val folder = File(screen.activity.filesDir, "feed").apply { mkdirs() }
        File(folder, "pos-89.apk").writeBytes(ByteArray(4096) { (it * 31).toByte() })
        File(folder, "pos-89.json").writeText(JSONObject().put("packageName", screen.activity.packageName).put("versionCode", 89)
            .put("versionName", "1.2.63").put("minSdk", 26).put("notes", "إصلاحات").toString())
        UpdateFeedStandIn(folder).use().use {
            screen.open("تحديث البرنامج")
            screen.tap(screen.toggleBeside(screen.text("تنبيهات التحديث")))
            screen.tap("فحص التحديثات")
            screen.text("الإصدار الجديد: 1.2.63")
            // The tap on the alerts switch turned notifications off, and the finished check still
            // shows the new release's version.
            assertEquals(false, screen.container.updates.notify)
        }
    }

    @Test
    fun aTypedActivationCodeEndsInTheLicenceRefusal() {
        // From the settings list (the trial notice holds an activation button of the same title).
        screen.open("الإعدادات")
        // Uses last to reach the settings list's entry rather than the trial notice's button of
        // the same title.
        screen.tap(screen.last("تفعيل البرنامج"))
        screen.type(screen.tag("activation-code"), "SMCO2.not-a-signed-licence")
        screen.tap(screen.tag("activation-activate"))
        // Waits until the message node exists before its text is read, since the refusal arrives
        // after the code has been checked.
        screen.find(what = "the refusal") { it.config.getOrNull(SemanticsProperties.TestTag) == "activation-message" }
        assertEquals(listOf("الرخصة غير سارية أو غير صحيحة أو تخص جهازًا آخر"), screen.tag("activation-message").texts())
    }
}

/**
 * Unlike Screen's own texts, this reads only the Text property and leaves out editable text.
 */
private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** Opens the settings list from the drawer and taps its entry [title]. */
private fun Screen.setting(title: String) { open("الإعدادات"); tap(last(title)) }

/**
 * Scrolls the list that holds [node] until the node stands inside the list's bounds, then clicks it,
 * both through the accessibility actions (as a screen reader does): under Robolectric a real tap on
 * a node that a scroll has moved does not reach it.
 */
private fun Screen.press(node: SemanticsNode) {
    // Walks up to the nearest ancestor that scrolls vertically; that list is the one to scroll and
    // to measure against.
    var scroll = node.parent
    while (scroll != null && !scroll.config.contains(SemanticsProperties.VerticalScrollAxisRange)) scroll = scroll.parent
    val view = checkNotNull(scroll) { "no list holds the node" }.boundsInRoot
    val bounds = node.boundsInRoot
    // Scrolls down only, by the part hidden below the list plus 8 pixels; for example, a node
    // bottom of 900 against a list bottom of 780 scrolls by 128. A node hidden above the list is
    // not scrolled to.
    if (bounds.bottom > view.bottom) scroll.config[SemanticsActions.ScrollBy].action!!.invoke(0f, bounds.bottom - view.bottom + 8)
    idle(300)
    // Looked up again by id after the scroll, because the old node's bounds and tree come from
    // before it; first throws if the node is gone.
    var target: SemanticsNode? = nodes().first { it.id == node.id }
    // Climbs to the nearest ancestor with a click action, since a text node often sits inside its
    // clickable button.
    while (target != null && !target.config.contains(SemanticsActions.OnClick)) target = target.parent
    checkNotNull(target) { "nothing to click" }.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** One HTTP request over TLS to the menu bridge of this invitation (the certificate is the QR's). */
internal fun MenuPairingQr.call(path: String, body: JSONObject, token: String? = null): JSONObject {
    val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }
    // The trust manager is installed as the only one, so the handshake does not depend on the
    // platform's certificate store.
    val tls = SSLContext.getInstance("TLSv1.2").apply { init(null, arrayOf(trust), null) }
    tls.socketFactory.createSocket(host, port).use { socket ->
        val bytes = body.toString().toByteArray()
        // Content-Length counts the encoded bytes rather than the characters, so a body with
        // Arabic text is framed correctly; the bearer header is added only when a token is given.
        val head = "POST $path HTTP/1.1\r\nHost: $host\r\nContent-Length: ${bytes.size}\r\n" + (token?.let { "Authorization: Bearer $it\r\n" } ?: "") + "\r\n"
        socket.getOutputStream().apply { write(head.toByteArray()); write(bytes); flush() }
        // readBytes returns only at the end of the stream, so each call finishes only once the
        // bridge closes the connection.
        val response = socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        // Any status other than 200 fails the test, with the whole raw response as the message.
        check(response.startsWith("HTTP/1.1 200")) { response }
        // The body is taken as everything after the first blank line and must be one JSON object.
        return JSONObject(response.substringAfter("\r\n\r\n"))
    }
}
