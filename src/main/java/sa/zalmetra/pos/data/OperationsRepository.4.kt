/*
 * Applies administrative changes to users and customers through DAOs from AppDatabase, running the
 * injected writeGuard before each change. User updates load the stored user, upsert a copy with
 * only the changed fields, then call audit with the acting user. Customer creation builds a
 * sequential code from the current customer count.
 */
package sa.zalmetra.pos.data

import java.util.UUID
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.PasswordHasher
import sa.zalmetra.shared.tr

class OperationsRepository(
    private val database: AppDatabase,
    private val writeGuard: suspend () -> Unit,
) {
    suspend fun updateUserAccess(
        userId: String,
        role: String,
        permissions: Set<AppPermission>,
        isActive: Boolean,
        actorUserId: String,
    ) {
        // Actors cannot deactivate themselves or drop USERS from their own permissions; only the
        // deactivation check fails before writeGuard runs.
        if (userId == actorUserId && !isActive) error(tr("لا يمكنك تعطيل حسابك الحالي"))
        writeGuard()
        if (userId == actorUserId && AppPermission.USERS !in permissions) {
            error(tr("لا يمكنك إزالة صلاحية إدارة المستخدمين من حسابك الحالي"))
        }
        val dao = database.securityDao()
        val user = dao.findUserById(userId) ?: error(tr("المستخدم غير موجود"))

        dao.upsertUser(
            user.copy(
                roleName = role,
                permissionsCsv = AccessControl.serialize(permissions),
                isActive = isActive,
            ),
        )
        audit("UPDATE_ACCESS", "USER", userId, actorUserId, tr("تعديل صلاحيات {0}", user.username))
    }

    suspend fun resetUserPassword(userId: String, newPassword: CharArray, actorUserId: String) {
        writeGuard()
        // For example, "0123" passes, while "123" or "12a4" throw IllegalArgumentException.
        require(newPassword.size >= 4 && newPassword.all { it in '0'..'9' }) {
            tr("الرقم السري يجب أن يكون 4 أرقام على الأقل")
        }
        val dao = database.securityDao()
        val user = dao.findUserById(userId) ?: error(tr("المستخدم غير موجود"))
        val credentials = PasswordHasher.hash(newPassword)

        dao.upsertUser(
            user.copy(
                passwordHash = credentials.hash,
                passwordSalt = credentials.salt,
            ),
        )
        audit("RESET_PASSWORD", "USER", userId, actorUserId, tr("إعادة تعيين كلمة مرور {0}", user.username))
    }

    suspend fun addCustomer(name: String, mobile: String?): CustomerEntity {
        writeGuard()
        require(name.isNotBlank())
        val dao = database.partnerDao()
        // With 41 customers, next is 42 and the code becomes "C-0042"; past 9999 the code simply
        // grows longer, since padStart never truncates.
        val next = dao.customerCount() + 1
        val customer = CustomerEntity(UUID.randomUUID().toString(), "C-${next.toString().padStart(4, '0')}", name.trim(), mobile?.trim())
        dao.upsertCustomer(customer)

        return customer
    }

}
