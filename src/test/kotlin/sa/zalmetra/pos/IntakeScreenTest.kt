package sa.zalmetra.pos

import android.Manifest
import android.content.Context
import android.hardware.Camera
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.BarcodeView
import java.io.File
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.menu.applyDeviceOption
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.ui.PosViewModel
import sa.zalmetra.shared.MenuPairingQr
import sa.zalmetra.stubs.UpdateFeedStandIn

// What reaches the cashier from outside the till: an employee device's collected order, the
// camera scanner's codes and the update feed's newer version, on a cashier's tablet.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class IntakeScreenTest {
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** The first admin signed in, with the visibility permissions [granted] by name as the users pane does. */
    private fun start(vararg granted: AppPermission): Screen {
        val screen = Screen.launch()
        screen.firstAdmin()
        io {
            val dao = screen.container.database.securityDao()
            val admin = dao.observeUsers().first().single()
            dao.upsertUser(admin.copy(permissionsCsv = AccessControl.serialize(AppPermission.entries.filterNot { it.isVisibilityRestriction() }.toSet() + granted)))
        }
        ViewModelProvider(screen.activity)[PosViewModel::class.java].refreshCurrent()
        screen.idle(300)
        return screen
    }

    @Test
    fun anEmployeeDevicesCollectedOrderIsApprovedAsItCameNotPaidAgain() {
        val screen = start(AppPermission.CONFIRM_PAYMENT)
        screen.openShiftWithTea("100")
        val bridge = screen.container.menuBridge
        bridge.start(0)
        try {
            // The employee's tablet pairs, the cashier sets it to INTERNAL, and it sends an order it collected by card.
            val qr = io { bridge.pairingInvitation(screen.container.database.securityDao().observeUsers().first().single().id, "127.0.0.1") }
            val attempt = UUID.randomUUID().toString()
            val token = qr.call("/pair/prepare", JSONObject().put("pin", qr.pin).put("pairAttempt", attempt).put("kind", "MENU").put("name", "Waiter").put("wireMin", 2).put("wireMax", 2)).getString("token")
            qr.call("/pair/commit", JSONObject().put("pairAttempt", attempt), token)
            applyDeviceOption("INTERNAL", bridge, screen.activity, bridge.store.devices().single())
            val tea = io { screen.container.database.catalogDao().getAllProducts() }.single { it.nameAr == "شاي" }
            val order = UUID.randomUUID().toString()
            // Setting the mode clears the device's cart: the tablet sends the reset version that /control gives it.
            val reset = bridge.store.resetVersion(bridge.store.devices().single().getString("id"))
            qr.call("/orders", JSONObject().put("id", order).put("reset", reset).put("type", "TAKEAWAY")
                .put("items", JSONArray().put(JSONObject().put("id", tea.id).put("quantity", 2).put("price", 575).put("choices", JSONArray())))
                .put("paymentClaim", JSONObject().put("collected", true).put("method", "CARD").put("amount", 1150).put("reference", "RRN-7781")), token)

            // The header's orders button counts it; its card warns of the claim; review moves it to the cart.
            screen.tap(screen.find(what = "the orders button") { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("طلبات المنيو") })
            screen.until("the claim on the order's card") { screen.texts().any { it.startsWith("إقرار تحصيل: شبكة • 11.50") } }
            screen.tap("مراجعة وإتمام")
            screen.text("تم نقل طلب المنيو للسلة؛ راجع الطلب قبل السداد")
            screen.open("نقطة البيع")
            screen.text("تحصيل مسجل من جهاز الموظف")
            screen.text("RRN-7781")
            assertTrue(screen.tag("pay-cash").config.contains(SemanticsProperties.Disabled))
            // The collected order is kept as it came: the cart refuses a change.
            screen.untilMessagesGo()
            screen.tap(screen.tag("cart-plus-${tea.id}"))
            screen.text("طلب محصل: اعتمده كما وصل. لتغييره أعد مراجعته مع الموظف قبل إنشاء طلب بديل.")

            screen.tap("تأكيد الاستلام")
            screen.tap(screen.last("اعتماد"))
            // CONFIRM_PAYMENT: the last look shows the claimed card payment before it is recorded.
            screen.text("مراجعة الدفع")
            screen.tap(screen.tag("review-confirm"))
            screen.text("تم حفظ الفاتورة")
            val sale = io { screen.container.repository.saleDetails(screen.container.repository.recentInvoices.first().single().id) }
            assertEquals(listOf(PaymentMethod.CARD.name to 1150L), sale.payments.map { it.method to it.amountMinor })
            assertEquals(order, sale.invoice.sourceOrderId)
            // The bridge's order is transferred: off the new orders and the badge.
            assertEquals(0, bridge.pendingCount.value)
            assertEquals("TRANSFERRED", bridge.store.orders(true).single().getString("status"))
        } finally {
            bridge.stop()
        }
    }

    @Test
    fun theCameraScannersDecodedCodeAddsItsProduct() {
        RuntimeEnvironment.getApplication().getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
            .putBoolean("barcode_enabled", true).putBoolean("barcode_camera_enabled", true).commit()
        // The device's back camera (Robolectric's camera shadow) and the permission to use it.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val screen = start(AppPermission.BARCODE_CAMERA)
        io {
            screen.container.repository.saveCategory(CategoryEntity(id = "sweets", nameAr = "حلويات", colorArgb = 0xFF7D4E5BL))
            screen.container.repository.addProduct("كيك", 200, 1150, null, "sweets", "Cake", "6281234567895")
        }
        screen.openShiftWithTea("100")
        val cake = io { screen.container.database.catalogDao().getAllProducts() }.single { it.nameAr == "كيك" }.id

        screen.tap(screen.tag("cashier-barcode-camera"))
        screen.tag("cashier-camera-screen")
        // The preview's surface comes up at its size, the camera starts, and a frame showing the code is decoded.
        val view = screen.barcodeView()
        val texture = view.find<TextureView>()
        texture.setSurfaceTexture(SurfaceTexture(0))
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(texture.surfaceTexture!!, texture.width, texture.height)
        screen.until("the camera's preview") { view.isPreviewActive }
        val camera = view.cameraInstance.field("cameraManager").field("camera") as Camera
        val size = camera.parameters.previewSize
        screen.until("the scanned product") {
            shadowOf(camera).invokePreviewCallback(frame("6281234567895", size.width, size.height))
            screen.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "camera-plus-$cake" }
        }
        assertTrue(screen.tag("camera-cart-total").config[SemanticsProperties.Text].single().text.startsWith("11.50"))
        screen.tap(screen.tag("cashier-camera-back"))
        screen.tap(screen.tag("pay-cash"))
        screen.text("تم حفظ الفاتورة")
        assertEquals(listOf("كيك"), io { screen.container.repository.saleDetails(screen.container.repository.recentInvoices.first().single().id) }.lines.map { it.productName })
    }

    @Test
    fun theSignedInScreenNoticesTheFeedsNewerVersionAndOpensIt() {
        val folder = File(RuntimeEnvironment.getApplication().filesDir, "feed").apply { mkdirs() }
        File(folder, "pos-89.apk").writeBytes(ByteArray(4096) { (it * 31).toByte() })
        File(folder, "pos-89.json").writeText(JSONObject().put("packageName", RuntimeEnvironment.getApplication().packageName).put("versionCode", 89)
            .put("versionName", "1.2.63").put("minSdk", 26).put("notes", "إصلاحات").toString())
        UpdateFeedStandIn(folder).use().use {
            val screen = Screen.launch()
            screen.firstAdmin()
            screen.text("يوجد تحديث جديد للبرنامج")
            screen.tap("مراجعة التحديث")
            screen.text("الإصدار الجديد: 1.2.63")
            assertFalse(screen.has("يوجد تحديث جديد للبرنامج"))
        }
    }
}

/** One HTTP request over TLS to the menu bridge of this invitation (the certificate is the QR's). */
private fun MenuPairingQr.call(path: String, body: JSONObject, token: String? = null): JSONObject {
    val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }
    val tls = SSLContext.getInstance("TLSv1.2").apply { init(null, arrayOf(trust), null) }
    tls.socketFactory.createSocket(host, port).use { socket ->
        val bytes = body.toString().toByteArray()
        val head = "POST $path HTTP/1.1\r\nHost: $host\r\nContent-Length: ${bytes.size}\r\n" + (token?.let { "Authorization: Bearer $it\r\n" } ?: "") + "\r\n"
        socket.getOutputStream().apply { write(head.toByteArray()); write(bytes); flush() }
        val response = socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        check(response.startsWith("HTTP/1.1 200")) { response }
        return JSONObject(response.substringAfter("\r\n\r\n"))
    }
}

/** The scanner dialog's camera view (ZXing's BarcodeView) in the windows on screen. */
private fun Screen.barcodeView(): BarcodeView {
    nodes()
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    return views.firstNotNullOf { runCatching { it.find<BarcodeView>() }.getOrNull() }
}

private inline fun <reified T : View> View.find(): T = checkNotNull(walk(this, T::class.java)) { "no ${T::class.simpleName}" }

private fun <T : View> walk(v: View, type: Class<T>): T? =
    if (type.isInstance(v)) type.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it), type) } }

private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

/** A camera frame (NV21) of [width]x[height] showing the EAN-13 [code] across its middle. */
private fun frame(code: String, width: Int, height: Int): ByteArray {
    val bars = MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, width / 2, height / 3)
    val left = (width - bars.width) / 2
    val top = (height - bars.height) / 2
    val data = ByteArray(width * height * 3 / 2) { 0x80.toByte() }
    for (y in 0 until height) for (x in 0 until width) {
        val black = x - left in 0 until bars.width && y - top in 0 until bars.height && bars[x - left, y - top]
        data[y * width + x] = if (black) 0 else 0xFF.toByte()
    }
    return data
}
