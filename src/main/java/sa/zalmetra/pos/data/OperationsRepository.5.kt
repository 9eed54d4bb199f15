package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.UUID
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

// Supplier and customer write operations.
class OperationsRepository(
    private val database: AppDatabase,
    private val writeGuard: suspend () -> Unit,
) {

    suspend fun addSupplier(name: String, mobile: String?, taxNumber: String?) {
        writeGuard()
        require(name.isNotBlank())
        val clean = checkedVat(taxNumber)
        val dao = database.partnerDao()
        val next = dao.supplierCount() + 1
        dao.upsertSupplier(SupplierEntity(UUID.randomUUID().toString(), "S-${next.toString().padStart(4, '0')}", name.trim(), mobile?.trim(), clean))
    }

    suspend fun setSupplierTaxNumber(id: String, taxNumber: String, userId: String) {
        database.withTransaction {
            writeGuard()
            require(id != "cash-supplier") { tr("المورد النقدي جهة افتراضية ثابتة للنظام") }
            val actor = database.securityDao().findUserById(userId)
            require(actor != null && actor.isActive && AccessControl.has(actor, AppPermission.PARTNERS)) { tr("لا تملك صلاحية إدارة الموردين") }
            val supplier = requireNotNull(database.partnerDao().findSupplier(id)) { tr("المورد غير موجود") }
            database.partnerDao().upsertSupplier(supplier.copy(taxNumber = checkedVat(taxNumber)))
            audit("UPDATE", "SUPPLIER", id, userId, tr("تحديث الرقم الضريبي للمورد"))
        }
    }

    // Keeps only the digits; an empty result means no tax number.
    private fun checkedVat(value: String?): String? {
        val clean = value.orEmpty().filter { it.isDigit() }
        if (clean.isEmpty()) return null
        val saudiVat = Regex("^3[0-9]{13}3$")
        require(saudiVat.matches(clean)) { tr("الرقم الضريبي 15 رقمًا يبدأ وينتهي بـ3") }
        return clean
    }

    suspend fun editCustomer(id: String, name: String, mobile: String?, archive: Boolean, userId: String) {
        database.withTransaction {
            writeGuard()
            require(id != "cash-customer") { tr("العميل النقدي جهة افتراضية ثابتة للنظام") }
            val actor = database.securityDao().findUserById(userId)
            require(actor != null && actor.isActive && AccessControl.has(actor, AppPermission.PARTNERS)) { tr("لا تملك صلاحية إدارة العملاء") }
            require(name.isNotBlank()) { tr("اسم العميل مطلوب") }
            val customer = requireNotNull(database.partnerDao().findCustomer(id))
            require(!archive || customer.currentBalanceMinor == 0L) { tr("سوّ رصيد العميل قبل أرشفته") }
            database.partnerDao().upsertCustomer(customer.copy(name = name.trim(), mobile = mobile?.trim(), isActive = !archive))
            audit(if (archive) "ARCHIVE" else "UPDATE", "CUSTOMER", id, userId, tr("تحديث بيانات العميل"))
        }
    }
}
