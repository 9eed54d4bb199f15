package sa.zalmetra.pos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A cashier's tablet: the header holds the add-product button.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ProductEditorTest {
    @Test
    fun aProductAddedFromTheSaleScreenStandsInTheGridAndTheCatalogue() {
        val screen = Screen.launch()
        screen.firstAdmin()
        screen.tap(screen.tag("header-add"))
        screen.text("إضافة صنف جديد")
        screen.type(screen.tag("product-name"), "كعكة")
        screen.type(screen.tag("product-price"), "7.5")
        screen.tap("بدون قسم")
        screen.tap(screen.tag("product-save"))
        screen.find(what = "the dialog closed") { !screen.has("إضافة صنف جديد") }
        screen.tag("product-grid")
        screen.text("كعكة")

        val product = runBlocking(Dispatchers.IO) { screen.container.database.catalogDao().getAllProducts() }.single()
        assertEquals(Triple("كعكة", 750L, null), Triple(product.nameAr, product.salePriceMinor, product.categoryId))
    }

    @Test
    fun aPhotoPickedFromTheGalleryIsFramedAndKeptInTheAppsStorage() {
        val screen = Screen.launch()
        val picked = File(screen.activity.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        screen.firstAdmin()
        screen.tap(screen.tag("header-add"))
        // Typed first: the photo's preview then pushes the price below the dialog's fold.
        screen.type(screen.tag("product-name"), "كعكة")
        screen.type(screen.tag("product-price"), "7.5")
        screen.tap("بدون قسم")
        screen.tap("المعرض")
        val activity = shadowOf(screen.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        screen.text("تعديل صورة الصنف")
        // The photo editor's own save, once the photo has loaded (the product dialog's save is tagged).
        screen.tap(screen.find(what = "the photo editor's save") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "حفظ" } == true &&
                n.parent?.config?.getOrNull(SemanticsProperties.TestTag) != "product-save" &&
                n.parent?.config?.contains(SemanticsProperties.Disabled) == false
        })
        screen.text("تعديل الكادر")
        screen.tap(screen.tag("product-save"))
        screen.find(what = "the dialog closed") { !screen.has("إضافة صنف جديد") }

        val photo = runBlocking(Dispatchers.IO) { screen.container.database.catalogDao().getAllProducts() }.single().imageUri.orEmpty()
        assertTrue(photo, photo.startsWith("content://sa.zalmetra.pos.files/product-images/product-photo-"))
        assertTrue(File(screen.activity.filesDir, "product-images/" + Uri.parse(photo).lastPathSegment).isFile)
    }
}
