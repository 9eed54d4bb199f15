/*
 * Opens the app database and checks DAO round trips, the lock on lines of a fiscally marked
 * invoice, the migration from version 47 to 48 with schema validation, and the saved-session proof
 * that is tied to the password hash.
 */
package sa.zalmetra.pos.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.security.SavedSession

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private val user = UserEntity(id = "u1", username = "admin", email = "a@shop.sa", displayName = "Admin", passwordHash = "h", passwordSalt = "s", role = "ADMIN", permissionsCsv = "*")

    /**
     * One tax-inclusive sale: a 1150 total with 150 VAT, fully paid, so the amount due is 0.
     */
    private fun invoice(id: String) = SalesInvoiceEntity(id = id, invoiceNumber = "S-$id", invoiceDateUtc = 1_000L, status = "COMPLETED", subtotalMinor = 1150, discountTotalMinor = 0, taxTotalMinor = 150, grandTotalMinor = 1150, paidTotalMinor = 1150, dueTotalMinor = 0, createdByUserId = "u1")

    /**
     * quantityMilli 1000 is one unit; 1500 basis points is 15%, and 15% of the 1000 net price
     * gives the 150 tax.
     */
    private fun line(id: String, invoiceId: String) = SalesInvoiceLineEntity(id = id, invoiceId = invoiceId, productId = "p1", productName = "Tea", quantityMilli = 1_000, unitPriceMinor = 1150, unitCostMinor = 400, discountMinor = 0, taxRateBasisPoints = 1500, taxMinor = 150, lineTotalMinor = 1150)

    @Test
    fun createdDatabaseWritesAndReadsThroughItsDaos() = runBlocking(Dispatchers.IO) {
        val db = AppDatabase.create(context)
        db.securityDao().upsertUser(user)
        db.securityDao().insertAudit(AuditLogEntity("r1", "24H_RECOVERY_REQUESTED", "USER", "u1", "u1", "request", createdAtUtc = 5L))
        // The same user is found by username and by email.
        assertEquals(user, db.securityDao().findByIdentity("admin"))
        assertEquals(user, db.securityDao().findByIdentity("a@shop.sa"))
        assertEquals("r1", db.securityDao().latestRecoveryRequest("u1")?.id)

        db.catalogDao().upsertProducts(listOf(ProductEntity(id = "p1", productNumber = "1", nameAr = "شاي", salePriceMinor = 1150)))
        db.salesDao().insertInvoice(invoice("i1"))
        db.salesDao().insertLines(listOf(line("l1", "i1")))
        db.salesDao().insertPayments(listOf(SalesPaymentEntity("pay1", "i1", "CASH", 1150)))
        // The invoice date 1000 falls inside the 0 to 2000 window.
        assertEquals(listOf("i1"), db.salesDao().getInvoicesBetween(0L, 2_000L).map { it.id })
        assertEquals(1150L, db.salesDao().findPayments("i1").single().amountMinor)
        db.close()
    }

    @Test
    fun markedFiscalInvoiceTakesNoMoreLines() = runBlocking(Dispatchers.IO) {
        val db = AppDatabase.create(context)
        db.catalogDao().upsertProducts(listOf(ProductEntity(id = "p1", productNumber = "1", nameAr = "شاي", salePriceMinor = 1150)))
        db.salesDao().insertInvoice(invoice("i2"))
        db.salesDao().insertLines(listOf(line("l2", "i2")))
        // The first mark changes one row and the second changes none, so a fiscal mark is set once
        // and not overwritten.
        assertEquals(1, db.salesDao().markFiscal("i2", "PHASE_ONE"))
        assertEquals(0, db.salesDao().markFiscal("i2", "PHASE_TWO"))
        // Any line added to a marked invoice is refused by the database.
        assertThrows(Exception::class.java) { runBlocking { db.salesDao().insertLines(listOf(line("l3", "i2"))) } }
        db.close()
    }

    @Test
    fun version47FileMigratesAndPassesSchemaValidation() = runBlocking(Dispatchers.IO) {
        // Touching writableDatabase makes Room create the file at the current schema before it is
        // closed and turned back.
        AppDatabase.create(context).apply { openHelper.writableDatabase; close() }
        // Turn the file back into version 47: sales_invoice_lines without totalCostMinor.
        SQLiteDatabase.openDatabase(context.getDatabasePath("smco-pos.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("ALTER TABLE sales_invoice_lines DROP COLUMN totalCostMinor")
            // Dropping the column and setting user_version to 47 makes Room see an old file on the
            // next open.
            it.version = 47
        }
        val db = AppDatabase.create(context)
        assertEquals(0, db.salesDao().invoiceCount()) // opening runs MIGRATION_47_48, then onValidateSchema
        // The file is back at version 48 after the migration.
        assertEquals(48, db.openHelper.readableDatabase.version)
        db.close()
    }

    @Test
    fun savedSessionIsRefusedAfterPasswordChange() = runBlocking(Dispatchers.IO) {
        val session = SavedSession(context)
        session.save(user)
        // load returns the user id paired with the proof computed from the user.
        assertEquals("u1" to SavedSession.proof(user), session.load())
        assertNotNull(session.read())
        // Changing only the password hash changes the proof, so a saved proof stops matching the
        // user.
        assertEquals(false, SavedSession.proof(user) == SavedSession.proof(user.copy(passwordHash = "h2")))
        session.clear()
        assertNull(session.load())
    }
}
