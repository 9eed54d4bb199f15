/*
 * Copies two products and their category from one database into a file, then imports it into a
 * second database that already uses one of the product numbers. The test checks the result counts,
 * the write guard and the rows left in the target.
 */
package sa.zalmetra.pos.backup

import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.ProductEntity
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProductsCopyServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun catalogueCopiedToAFileIsImportedIntoAnotherDatabase() = runBlocking(Dispatchers.IO) {
        val source = AppDatabase.create(context)
        source.catalogDao().upsertCategories(listOf(CategoryEntity(id = "drinks", nameAr = "مشروبات", colorArgb = 0xFF2B6CB0)))
        source.catalogDao().upsertProducts(listOf(
            ProductEntity(id = "p1", productNumber = "1", nameAr = "شاي", categoryId = "drinks", salePriceMinor = 300),
            ProductEntity(id = "p2", productNumber = "2", barcode = "628100", nameAr = "قهوة", categoryId = "drinks", salePriceMinor = 900),
        ))
        val file = Uri.fromFile(File(context.cacheDir, "products.zip"))
        // The export counts both source products as added.
        assertEquals(2, ProductsCopyService(context, source).export(file).added)

        // A file with another name gives a separate database, so the import cannot see the
        // source's rows.
        val target = Room.databaseBuilder(context, AppDatabase::class.java, "other-shop.db").build()
        // The target already sells something under product number 2: that row is skipped.
        target.catalogDao().upsertProducts(listOf(ProductEntity(id = "x", productNumber = "2", nameAr = "ماء", salePriceMinor = 100)))
        var guarded = false
        // The trailing lambda is the write guard; the flag proves restore calls it.
        val result = ProductsCopyService(context, target) { guarded = true }.restore(file, "u1")
        assertEquals(ProductsCopyResult(1, 1, 0, 1, 0), result)
        assertEquals(true, guarded)
        // شاي arrives, قهوة with its clashing number 2 is skipped, and the target's own ماء
        // remains.
        assertEquals(listOf("شاي", "ماء"), target.catalogDao().getAllProducts().map { it.nameAr }.sorted())
        // The imported product keeps the categoryId it had in the source.
        assertEquals("drinks", target.catalogDao().getAllProducts().single { it.id == "p1" }.categoryId)
        source.close(); target.close()
    }
}
