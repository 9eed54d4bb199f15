/*
 * Builds FiscalModeRepository as on an unlicensed device. The first test checks that saving the
 * normal preparation works while phase-one and phase-two activation, upgrade and unit replacement
 * are refused with their messages. The second test checks that only an admin may save and that the
 * injected write guard runs before anything is stored.
 */
package sa.zalmetra.pos.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.pos.zatca.SandboxVault
import sa.zalmetra.pos.zatca.SimulationOnboarding
import sa.zalmetra.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FiscalModeRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val admin = UserEntity(id = "admin", username = "admin", displayName = "Admin", passwordHash = "h", passwordSalt = "s", role = "ADMIN", permissionsCsv = "*")
    /**
     * This row is the same as admin apart from id, username and role, so only the role decides the
     * refusal.
     */
    private val cashier = admin.copy(id = "cashier", username = "cashier", role = "CASHIER")

    // As AppContainer builds it, on a device without a licence (ActivationManager answers false
    // for tax and integration, and trial writes pass).
    private fun modes(db: AppDatabase, writeGuard: suspend () -> Unit = {}): FiscalModeRepository {
        // The issuance's readiness and unitReadyHere are passed on below as method references,
        // with the onboarding completion built from a sandbox vault named for this device's
        // environment.
        val issuance = FiscalIssuance(db, {
            SimulationOnboarding(SandboxVault(context, DeviceEnvironment.get(context).vaultName), { false }, { false }).completion()
        }, { false }, {})
        // Both availability flows are false and taxLicensed answers false, so every tax or
        // integration step is treated as unlicensed.
        return FiscalModeRepository(
            database = db,
            integrationAvailable = MutableStateFlow(false),
            integrationProtection = writeGuard,
            taxAvailable = MutableStateFlow(false),
            taxLicensed = { false },
            readiness = issuance::phaseTwoReadiness,
            unitReadyHere = issuance::unitReadyHere,
            startupProtectionConfirmed = { false },
        )
    }

    @Test
    fun preparationAndActivationStopAtTheLicenceWithEveryReadinessMessage() = runBlocking(Dispatchers.IO) {
        // AndroidKeyStoreStandIn is installed first, before the database, repository or vault is
        // built.
        AndroidKeyStoreStandIn.install()
        val db = AppDatabase.create(context)
        db.securityDao().upsertUser(admin)
        db.securityDao().upsertUser(cashier)
        val modes = modes(db)

        // The name's surrounding spaces are trimmed before saving, as the next check shows.
        modes.savePreparation(FiscalMode.NORMAL, " متجر الاختبار ", "300000000000003", "الرياض", "1010010000", true, "admin")
        val config = db.fiscalDao().get()!!
        assertEquals(listOf("NORMAL", "متجر الاختبار", "1010010000"), listOf(config.activeMode, config.sellerName, config.sellerIdentifier))

        val licence = "الفوترة الإلكترونية تحتاج ترخيصًا يشمل الضريبة؛ التجربة المجانية وترخيص «بدون ضريبة» لا يشملانها"
        // Saving a phase-one preparation without a tax licence throws IllegalArgumentException
        // whose message matches the licence text exactly.
        assertEquals(licence, assertThrows(IllegalArgumentException::class.java) {
            runBlocking { modes.savePreparation(FiscalMode.PHASE_ONE, "متجر الاختبار", "300000000000003", "الرياض", "1010010000", true, "admin") }
        }.message)
        // readiness returns every blocking message, here both the licence one and the one asking
        // to save this phase's preparation first.
        val problems = modes.readiness(FiscalMode.PHASE_ONE)
        assertTrue(problems.containsAll(listOf(licence, "احفظ التجهيز لهذه المرحلة أولًا")))
        assertTrue(modes.readiness(FiscalMode.PHASE_TWO).contains("الرخصة الحالية لا تتضمن التكامل الضريبي المباشر"))
        // Activation throws IllegalStateException whose message includes the licence text, and the
        // active mode stays NORMAL.
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { modes.requestActivation(FiscalMode.PHASE_ONE, "admin") } }
        assertTrue(refused.message!!.contains(licence))
        assertEquals("NORMAL", db.fiscalDao().get()!!.activeMode)

        // Upgrade and unit replacement need the integration licence; the unit to link stays the current one.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { modes.preparePhaseTwoUpgrade("admin") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { modes.replaceUnit("admin", "جهاز جديد") } }
        // With no replacement, the unit to link is the one saved in the configuration.
        assertEquals(config.unitId, modes.unitToLink())
        // Neither check throws in normal mode without a licence.
        modes.requireNormalWriter()
        modes.requireDestructiveResetAllowed()
        db.close()
    }

    @Test
    fun onlyAnActiveAdminWritesAndTheWriteGuardComesFirst() = runBlocking(Dispatchers.IO) {
        val db = AppDatabase.create(context)
        db.securityDao().upsertUser(admin)
        db.securityDao().upsertUser(cashier)
        // A cashier is refused even with valid data.
        assertEquals("إعداد الفوترة الإلكترونية لمدير النظام فقط", assertThrows(IllegalArgumentException::class.java) {
            runBlocking { modes(db).savePreparation(FiscalMode.NORMAL, "متجر", "300000000000003", "الرياض", "1", true, "cashier") }
        }.message)
        // A guard that throws makes the save fail with the guard's own message.
        val readOnly = modes(db) { error("read-only archive") }
        assertEquals("read-only archive", assertThrows(IllegalStateException::class.java) {
            runBlocking { readOnly.savePreparation(FiscalMode.NORMAL, "متجر", "300000000000003", "الرياض", "1", true, "admin") }
        }.message)
        // No configuration row exists, so neither refused save wrote anything.
        assertEquals(null, db.fiscalDao().get())
        db.close()
    }
}
