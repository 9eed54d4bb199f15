package sa.zalmetra.pos.backup

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.pos.AppContainer
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.licensing.CommercialMode

@RunWith(RobolectricTestRunner::class)
class BackupServiceTest {
    private val app = ApplicationProvider.getApplicationContext<SmcoPosApplication>()
    private val c = app.container
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun aStagedRestoreReplacesTheDataAtTheNextStart() {
        // The start's seeding has run (the access status leaves LOADING once the database answers).
        io { withTimeout(20_000) { c.commercialAccess.status.first { it.mode != CommercialMode.LOADING } } }
        val file = Uri.fromFile(File(app.cacheDir, "backup.zip"))
        io { c.backupService.export(file) }
        io { c.database.catalogDao().upsertProducts(listOf(ProductEntity(id = "late", productNumber = "77", nameAr = "شاي", salePriceMinor = 300))) }
        io { c.backupService.stageRestore(file) }
        // The process ends; the next start applies the staged copy before it builds the container.
        c.database.close()
        BackupService.applyPendingRestore(app)
        assertFalse(BackupService.recoveryRequired)
        assertNull(BackupService.restoreBlockedReason)
        val next = AppContainer(app)
        assertEquals(null, io { next.database.catalogDao().getAllProducts().find { it.id == "late" } })
        assertFalse(File(app.filesDir, "pending-restore.db").exists())
        next.database.close()
    }
}
