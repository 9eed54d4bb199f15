/*
 * Updates the single company profile inside one Room transaction. The incoming profile is compared
 * with the stored one, and each changed group of fields needs its own check: identity fields need
 * a normal fiscal-mode writer, the daily order label needs EDIT_ORDER_LABEL, the activity needs
 * FINANCE, and service types need an active ADMIN with FINANCE. A failed require throws, which
 * rolls back the transaction, so neither the profile nor the audit row is saved.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.UUID
import sa.zalmetra.pos.domain.BusinessActivity
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.ServiceTypes
import sa.zalmetra.shared.tr

/*
 * This file holds one part of PosRepository. It covers the update of the company
 * profile: permission checks per changed field, then the save and an audit entry.
 *
 * Members declared in other parts and used here:
 *   val fiscalModes: FiscalModeRepository
 *   private suspend fun writable()
 */
class PosRepository(private val database: AppDatabase) {
    suspend fun updateCompanyProfile(profile: CompanyProfileEntity, userId: String): Unit = database.withTransaction {
        writable()
        val existing = database.settingsDao().getCompanyProfile()
        // With no stored row, a default-constructed profile is the baseline, so any field that
        // differs from its defaults counts as changed and triggers its check.
        val current = existing ?: CompanyProfileEntity()
        // التعديلات الجوهرية على هوية المنشأة تتطلب وضعاً عادياً.
        if (current.companyName != profile.companyName ||
            current.branchName != profile.branchName ||
            current.taxNumber != profile.taxNumber ||
            current.address != profile.address ||
            current.commercialRegistration != profile.commercialRegistration
        ) fiscalModes.requireNormalWriter()
        if (current.dailyOrderLabel != profile.dailyOrderLabel) {
            val u = database.securityDao().findUserById(userId)
            require(
                u != null && u.isActive && AccessControl.has(
                    u,
                    AppPermission.EDIT_ORDER_LABEL
                )
            ) { tr("لا تملك صلاحية تعديل تسمية رقم الطلب اليومي") }
        }

        // تحقّق صارم: لا يُحفظ كود نشاط غير معترف به، ولا يُقبل تغيّره بلا صلاحية.
        require(BusinessActivity.entries.any { it.code == profile.businessActivity }) {
            tr("نوع النشاط غير صحيح")
        }
        // The code was validated above, so an unknown code is rejected even when it equals the
        // stored one; only a real change needs FINANCE.
        if (current.businessActivity != profile.businessActivity) {
            val u = database.securityDao().findUserById(userId)
            require(u != null && u.isActive && AccessControl.has(u, AppPermission.FINANCE)) {
                tr("تعديل نوع النشاط يحتاج صلاحية بيانات المنشأة")
            }
        }
        // أنواع الطلبات: تحقّق وإقفال على المدير المخوّل فقط.
        ServiceTypes.validate(profile.serviceTypesJson)
        // Only a change in the JSON text needs the ADMIN role plus FINANCE; a missing or inactive
        // user fails the check.
        if (current.serviceTypesJson != profile.serviceTypesJson) {
            val u = database.securityDao().findUserById(userId)
            require(u != null && u.isActive && u.role == "ADMIN" && AccessControl.has(u, AppPermission.FINANCE)) {
                tr("إعداد أنواع الطلبات للمدير المخول فقط")
            }
        }
        // Runs after the permission checks, so a label of 41 characters fails here while one of 40
        // passes.
        require(profile.dailyOrderLabel.length <= 40) {
            tr("التسمية لا تتجاوز 40 حرفًا")
        }
        require(profile.companyName.isNotBlank()) {
            tr("اسم المنشأة مطلوب")
        }

        // Inserts when no row exists and updates otherwise, and both force the id to "default"
        // whatever id the caller passed.
        if (existing == null) database.settingsDao().upsertCompanyProfile(profile.copy(id = "default"))
        else database.settingsDao().updateCompanyProfile(profile.copy(id = "default"))

        // Written in the same transaction, so this audit entry exists only if the save succeeded.
        database.securityDao().insertAudit(
            AuditLogEntity(
                id = UUID.randomUUID().toString(),
                actionType = "UPDATE",
                entityType = "COMPANY_PROFILE",
                entityId = "default",
                userId = userId,
                reason = tr("تعديل بيانات المنشأة")
            )
        )
    }

}
