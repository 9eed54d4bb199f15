/*
 * Checks a follow-up login and turns the matching user into a principal. authenticate decrypts the
 * credentials and verifies the password. principal then requires an active user with follow-up
 * access and maps the permissions to sorted feature names with a version hash.
 */
package sa.zalmetra.pos.followup

import java.util.concurrent.CancellationException
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.PasswordDigest
import sa.zalmetra.pos.security.PasswordHasher

object FollowupAuthentication {
    suspend fun authenticate(
        db: AppDatabase,
        config: FollowupConfiguration,
        login: JSONObject
    ): FollowupPrincipal? {
        return try {
            // Payload and ticket hash are decrypted together, and a missing key or failed
            // decryption lands in the catch and returns null.
            val plain = FollowupCrypto.credentials(
                config,
                login.getString("payload"),
                login.getString("ticketHash")
            )
            val user = plain.getString("userName").trim()
            val pin = plain.getString("password").toCharArray()
            try {
                // Length checks run before any lookup, so an empty trimmed name or an empty
                // password throws and yields null.
                require(user.length in 1..60)
                require(pin.size in 1..512)
                // An unknown user and a wrong password both give null.
                db.securityDao().findByIdentity(user)?.takeIf {
                    PasswordHasher.verify(
                        pin,
                        PasswordDigest(it.passwordHash, it.passwordSalt)
                    )
                }?.let(::principal)
            } finally {
                // Wipe the plaintext password from memory
                pin.fill('\u0000')
                plain.remove("password")
            }
        } catch (expected: CancellationException) {
            throw expected
        } catch (unused: Exception) {
            null
        }
    }

    fun principal(user: UserEntity?): FollowupPrincipal? {
        if (user == null || !user.isActive || !AccessControl.has(user, AppPermission.FOLLOWUP_ACCESS)) return null
        val permissions = AccessControl.permissions(user)
        val features = buildList {
            add("web.access")
            if (AppPermission.REPORTS in permissions) {
                add("reports.view")
                add("reports.profit")
            }
            if (AppPermission.SALES_HISTORY in permissions) add("sales.history.view")
            if (AppPermission.PURCHASES in permissions) add("purchases.view")
            if (AppPermission.PRODUCTS in permissions) add("products.view")
            if (AppPermission.CLOSING_BALANCES in permissions) add("shifts.closingBalances")
            if (AppPermission.CLOSING_EXPECTED_AMOUNTS in permissions) add("shifts.expectedAmounts")
            if (AppPermission.FINANCE in permissions) add("accounts.manage")
        }.sorted()
        // The version changes when the password hash, salt or permission set changes, and sorting
        // the codes keeps it independent of permission order.
        val version = sha256(
            "${user.id}|${user.passwordHash}|${user.passwordSalt}|" +
                permissions.map { it.code }.sorted().joinToString(",")
        )
        return FollowupPrincipal(user.id, version, features)
    }
}
