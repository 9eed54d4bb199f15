/*
 * Handles sign-in, saved-session restore, first-run admin setup and closing-report settings
 * against the Room database. Each write runs in a withTransaction block and calls audit inside it,
 * so the change and its audit entry are committed or rolled back together. In the config update,
 * writeGuard runs before any validation or write, so if it throws, nothing is stored. Lookups
 * return a user only when that user is active and the password or proof matches.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import sa.zalmetra.pos.security.PasswordDigest
import sa.zalmetra.pos.security.PasswordHasher
import sa.zalmetra.pos.security.SavedSession
import sa.zalmetra.shared.tr

class OperationsRepository(
    private val database: AppDatabase,
    private val writeGuard: suspend () -> Unit = {}
) {
    // An unknown identity and a wrong password both return null. The identity is trimmed before
    // lookup but the password is not, and an inactive user skips hash verification.
    suspend fun authenticate(identity: String, password: CharArray): UserEntity? {
        val user = database.securityDao().findByIdentity(identity.trim()) ?: return null
        val ok = user.isActive && PasswordHasher.verify(
            password,
            PasswordDigest(user.passwordHash, user.passwordSalt)
        )
        return if (ok) user else null
    }

    suspend fun updateClosingReportConfig(config: ClosingReportConfigEntity, userId: String) {
        database.withTransaction {
            writeGuard()
            // Query settings are checked even when the report itself is disabled; for example,
            // token "123:abc" with chat "-100" passes.
            if (config.telegramQueriesEnabled) {
                val token = config.telegramBotToken.trim()
                val chat = config.telegramChatId.trim()
                require(
                    token.matches(Regex("[0-9]+:[A-Za-z0-9_-]+")) &&
                        chat.matches(Regex("-?[0-9]+"))
                ) {
                    tr("أدخل رمز البوت ومعرف المحادثة الرقمي للاستعلامات")
                }
            }
            // Only non-blank values are required here, so format is checked only when queries are
            // enabled.
            require(
                !config.isEnabled ||
                    config.channel != "TELEGRAM" ||
                    (config.telegramBotToken.isNotBlank() && config.telegramChatId.isNotBlank())
            ) { tr("أدخل رمز البوت ومعرف المحادثة") }
            // The only email check is the presence of '@'.
            require(
                !config.isEnabled ||
                    config.channel != "EMAIL" ||
                    '@' in config.emailAddress
            ) { tr("أدخل بريدًا صحيحًا") }
            // The closing report configuration is stored as a single row.
            database.settingsDao().upsertClosingReportConfig(
                config.copy(id = "default")
            )
            audit(
                "UPDATE",
                "CLOSING_REPORT_CONFIG",
                "default",
                userId,
                tr("تعديل إرسال تقرير الإقفال")
            )
        }
    }

    // Returns null for an unknown id, an inactive user or a mismatched proof.
    suspend fun restoreSession(id: String, proof: String): UserEntity? {
        return database.securityDao().findUserById(id)?.takeIf { user ->
            user.isActive && SavedSession.proof(user) == proof
        }
    }

    suspend fun createInitialAdmin(pin: CharArray): UserEntity = database.withTransaction {
        // The count check runs inside the transaction, so a second setup fails with
        // IllegalStateException once any user exists.
        check(database.securityDao().userCount() == 0) {
            tr("تم إعداد المدير بالفعل")
        }
        // The PIN must be 4 to 12 decimal digits.
        require(pin.size in 4..12 && pin.all { it in '0'..'9' }) {
            tr("اختر رقمًا سريًا من 4 إلى 12 رقمًا")
        }
        val digest = PasswordHasher.hash(pin)
        val admin = UserEntity(
            id = "local-admin",
            username = "admin",
            displayName = tr("مدير النظام"),
            passwordHash = digest.hash,
            passwordSalt = digest.salt,
            role = "ADMIN",
            permissions = "*"
        )
        // The fixed id means a later upsert of the same entity replaces this row.
        database.securityDao().upsertUser(admin)
        audit("INITIAL_SETUP", "USER", admin.id, admin.id, tr("إنشاء مدير النظام لأول تشغيل"))
        admin
    }
}
