/*
 * Creates user accounts in the local database, either as a self-registration that always yields a
 * cashier or as an administrative action with an explicit role, permission set and acting user.
 * Both paths run the write guard, validate input, reject an existing account, hash the secret with
 * its salt and upsert the entity.
 */
package sa.zalmetra.pos.data

import java.util.UUID
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.PasswordHasher
import sa.zalmetra.shared.tr

class OperationsRepository internal constructor(
    private val database: AppDatabase,
    // Runs before every write operation.
    private val writeGuard: suspend () -> Unit
) {
    /**
     * Bad input throws IllegalArgumentException from require, and an existing account throws
     * IllegalStateException from check; both happen after the write guard but before anything is
     * stored.
     */
    suspend fun register(email: String, password: CharArray, displayName: String): UserEntity {
        writeGuard()
        require('@' in email) { tr("البريد الإلكتروني غير صحيح") }
        require(displayName.isNotBlank()) { tr("الاسم مطلوب") }
        val dao = database.securityDao()
        check(dao.findByIdentity(email.trim()) == null) { tr("الحساب موجود مسبقًا") }
        val pinHash = PasswordHasher.hash(password)
        val userEntity = UserEntity(
            id = UUID.randomUUID().toString(),
            email = email.trim().lowercase(),
            // Local part of the e-mail plus the last four digits of the current time.
            username = email.substringBefore('@').lowercase() + "-" + System.currentTimeMillis().toString().takeLast(4),
            displayName = displayName.trim(),
            pinHash = pinHash.hash,
            pinSalt = pinHash.salt,
            role = "CASHIER",
            permissions = AccessControl.serialize(AccessControl.permissionsForRole("CASHIER"))
        )
        dao.upsertUser(userEntity)
        return userEntity
    }

    suspend fun createUser(
        username: String,
        displayName: String,
        password: CharArray,
        role: String,
        permissions: Set<AppPermission>,
        actorUserId: String
    ): UserEntity {
        writeGuard()
        require(username.trim().length >= 3) { tr("اسم المستخدم قصير") }
        require(displayName.isNotBlank()) { tr("اسم الموظف مطلوب") }
        // "1234" and "000000" pass this check, while "123", "12a4" and an empty array fail it.
        require(password.size >= 4 && password.all { it in '0'..'9' }) { tr("الرقم السري يجب أن يكون 4 أرقام على الأقل") }
        val dao = database.securityDao()
        check(dao.findUser(username.trim()) == null) { tr("اسم المستخدم مستخدم مسبقًا") }
        val pinHash = PasswordHasher.hash(password)
        val newUser = UserEntity(
            id = UUID.randomUUID().toString(),
            username = username.trim().lowercase(),
            displayName = displayName.trim(),
            pinHash = pinHash.hash,
            pinSalt = pinHash.salt,
            role = role,
            permissions = AccessControl.serialize(permissions)
        )
        dao.upsertUser(newUser)
        // This runs only after the upsert succeeds and is credited to actorUserId rather than the
        // new user; register records no such entry.
        audit("CREATE", "USER", newUser.id, actorUserId, tr("إنشاء مستخدم {0}", newUser.username))
        return newUser
    }
}
