/*
 * Builds a CommercialAccess gate over a new AppDatabase and an ActivationManager for the test
 * device, then checks the mode it reports in four states: a new device on trial, a trial counter
 * already at 100, a licence file that does not verify, and a database with fiscal history. Every
 * test calls gate() first, because gate() also sets db and activation, which close() and the menu
 * and Telegram checks use. Writes are checked through requireWrite and the
 * prepareIssue/commitIssue pair, and requireSettlement is checked on its own, since an unverified
 * licence still allows settlement.
 */
package sa.zalmetra.pos.licensing

import android.app.Application
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.NumberSequenceEntity

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommercialAccessTest {
    private val app = device()
    /**
     * Handed to TelegramCommercialAccess and cancelled in close(), so no work started for that
     * check outlives the test.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Assigned only inside gate(); close() reads db, so a test that never calls gate() fails in
     * close() with UninitializedPropertyAccessException.
     */
    private lateinit var db: AppDatabase
    private lateinit var activation: ActivationManager

    /** The gate as AppContainer builds it. */
    private fun gate(): CommercialAccess {
        activation = ActivationManager(app)
        db = AppDatabase.create(app)
        return CommercialAccess(db, activation)
    }

    /**
     * Runs the suspend block under runBlocking, requires it to throw IllegalArgumentException and
     * returns that exception's message, so a test can compare the exact refusal text.
     */
    private fun refusal(block: suspend () -> Unit) =
        assertThrows(IllegalArgumentException::class.java) { runBlocking { block() } }.message

    @After
    fun close() {
        scope.cancel()
        db.close()
    }

    @Test
    fun newDeviceIsOnTrialAndEachIssuedInvoiceCountsDown() = runBlocking<Unit>(Dispatchers.IO) {
        val commercial = gate()
        val status = commercial.status.first()
        assertEquals(CommercialMode.TRIAL, status.mode)
        assertEquals(100, status.remaining)
        commercial.requireWrite()
        // The value prepareIssue returns is handed back to commitIssue. The count falls from 100
        // to 99 only after that commit.
        val trial = commercial.prepareIssue()
        commercial.commitIssue(trial)
        assertEquals(99, commercial.status.first().remaining)
        // An eligible trial opens the menu and Telegram.
        assertTrue(MenuCommercialAccess(commercial, activation).newRequestsAllowed())
        assertTrue(TelegramCommercialAccess(commercial, activation, scope).allowed())
    }

    @Test
    fun trialPastItsLimitIsReadOnly() = runBlocking<Unit>(Dispatchers.IO) {
        val commercial = gate()
        // Writes the trial counter straight to 100 under TRIAL_KEY, so the limit is reached
        // without issuing 100 invoices through the gate.
        db.programsDao().saveSequence(NumberSequenceEntity(CommercialAccess.TRIAL_KEY, 100))
        assertEquals(CommercialMode.READ_ONLY, commercial.currentStatus().mode)
        assertEquals("انتهت تجربة 100 فاتورة؛ الفواتير متاحة للقراءة. فعّل الجهاز لإجراء عمليات جديدة.", refusal { commercial.requireWrite() })
        refusal { commercial.requireSettlement() }
        // Even a commit passed true is refused once the counter is at the limit.
        refusal { commercial.commitIssue(true) }
    }

    @Test
    fun storedLicenceThatDoesNotVerifyIsReadOnlyButStillSettles() = runBlocking<Unit>(Dispatchers.IO) {
        // Written before gate() so that the ActivationManager built there finds a stored licence.
        // Its body does not verify.
        File(app.noBackupFilesDir, "smco-lifetime.license").writeText("SMCO2." + "A".repeat(100))
        val commercial = gate()
        val status = commercial.currentStatus()
        assertEquals(CommercialMode.READ_ONLY, status.mode)
        // expiredLicense is what makes the refusal EXPIRED_MESSAGE rather than the trial-limit
        // text.
        assertTrue(status.expiredLicense)
        assertEquals(CommercialAccess.EXPIRED_MESSAGE, refusal { commercial.requireWrite() })
        // Returns without throwing: settlement stays open while new writes are refused.
        commercial.requireSettlement()
    }

    @Test
    fun fiscalHistoryEndsTheTrial() = runBlocking<Unit>(Dispatchers.IO) {
        val commercial = gate()
        // The trial counter is untouched (100 remain), yet a fiscal config with an active mode is
        // enough to make the status READ_ONLY.
        db.fiscalDao().initialize(FiscalConfigEntity(activeMode = "PHASE_ONE"))
        assertEquals(CommercialMode.READ_ONLY, commercial.currentStatus().mode)
    }
}
