/*
 * Copies verified simulation company data into both the stored company profile and the fiscal
 * configuration, all inside one Room transaction. Access checks run first. SimulationCompletion
 * supplies the verified profile and address. The fiscal record must already exist and carry the
 * same unit id. Both records receive the same joined address, and an audit row is written only
 * when something changed.
 */
package sa.zalmetra.pos.zatca

import androidx.room.withTransaction
import java.util.UUID
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.AuditLogEntity
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.PosRepository

class SimulationCompanySync(
    private val db: AppDatabase,
    private val repo: PosRepository,
    private val completion: SimulationCompletion
) {
    /**
     * Returns false if nothing differs and true after writing; any failed check throws, so the
     * transaction rolls back and nothing is saved.
     */
    suspend fun sync(user: String): Boolean = db.withTransaction {
        repo.fiscalModes.requireDevelopmentAccess(user)
        val (profile, address) = completion.verifiedCompanyData()
        val fiscal = requireNotNull(db.fiscalDao().get())
        require(fiscal.unitId == profile.unitId) { "وحدة الشهادة لا تطابق إعداد الجهاز؛ أوقف المزامنة وراجع الدعم" }
        repo.fiscalModes.requireNormalWriter()
        val settings = db.settingsDao().getCompanyProfile() ?: CompanyProfileEntity()
        // Both entities store this single bullet-separated line, built in a fixed order from
        // street to country.
        val address1 = listOf(address.street, "مبنى "+address.building, address.district, address.city, "الرمز البريدي "+address.postal, "السعودية").joinToString(" • ")
        // When the 11th VAT digit is '1' the stored branch name is kept
        val branchUpdate = if (profile.vat[10] == '1') settings.branchName else profile.branch
        val updatedSettings = settings.copy(companyName = profile.legalName, taxNumber = profile.vat, address = address1, commercialRegistration = address.registration, branchName = branchUpdate)
        val updatedFiscal = fiscal.copy(sellerName = profile.legalName, vatNumber = profile.vat, address = address1, sellerIdentifier = address.registration)
        // A repeat sync with identical data stops here, so it writes nothing and logs no audit
        // row.
        if (updatedSettings == settings && updatedFiscal == fiscal) return@withTransaction false
        repo.updateCompanyProfile(updatedSettings, user)
        db.fiscalDao().update(updatedFiscal); db.securityDao().insertAudit(AuditLogEntity(UUID.randomUUID().toString(),"SIMULATION_PROFILE_SYNC","FISCAL_CONFIG",fiscal.unitId,user,"Verified simulation unit data copied; VAT settings and active mode unchanged"))
        true
    }
}
