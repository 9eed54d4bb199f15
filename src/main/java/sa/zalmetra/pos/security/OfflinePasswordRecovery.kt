/*
 * Issues and redeems offline password-recovery requests for one device, keeping all its
 * bookkeeping in the audit log inside Room transactions. request() either returns the latest
 * still-usable request text or creates a new one and stores it as a "recovery-request:<nonce>"
 * audit row. reset() needs that stored text plus a code that RecoveryProtocol.verify accepts under
 * verifierKey. It then rehashes the user's PIN and writes a "recovery-used:<nonce>" row. The two
 * audit ids share one nonce: the first proves the request was issued here, and the second makes
 * each request single-use.
 */
package sa.zalmetra.pos.security

import androidx.room.withTransaction
import java.security.PublicKey
import sa.zalmetra.license.LicenseProtocol
import sa.zalmetra.license.RecoveryProtocol
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.AuditLogEntity
import sa.zalmetra.pos.licensing.MissingKey

class OfflinePasswordRecovery(
    private val db: AppDatabase,
    private val device: String,
    private val verifierKey: PublicKey = runCatching { LicenseProtocol.publicKey() }.getOrElse { MissingKey }
) {
    suspend fun request(userId: String): String = db.withTransaction {
        val dao = db.securityDao()
        val user = requireNotNull(dao.findUserById(userId)) { "اختر الموظف أولًا" }
        require(user.isActive) { "حساب الموظف غير نشط" }
        val proof = SavedSession.proof(user)
        // Reuse the latest unused request while it still matches this device and credential.
        val existing = dao.latestRecoveryRequest(userId)
        if (existing != null) {
            // A stored summary that fails to parse becomes null, so the check below fails and a
            // fresh request is created instead of throwing.
            val old = runCatching { RecoveryProtocol.parse(existing.summary) }.getOrNull()
            if (old?.device == device && old.credentialProof == proof && dao.auditById("recovery-used:${old.nonce}") == null) return@withTransaction existing.summary
        }
        val code = RecoveryProtocol.create(device, user.id, proof)
        val request = RecoveryProtocol.parse(code)
        // The whole request text is kept as the summary, because reset() later demands an exact
        // match with it.
        dao.insertAudit(AuditLogEntity("recovery-request:${request.nonce}", "PASSWORD_RECOVERY_REQUEST", "USER", user.id, user.id, code))
        code
    }

    suspend fun reset(requestText: String, code: String, newPin: CharArray) {
        db.withTransaction {
            // The PIN must be 4 to 32 characters, all ASCII digits: "1234" passes, while "12a4" or
            // "123" are rejected before anything else is read.
            require(newPin.size in 4..32 && newPin.all { it in '0'..'9' }) { "اختر رقمًا سريًا من 4 إلى 32 رقمًا" }
            val request = RecoveryProtocol.parse(requestText)
            require(request.device == device && RecoveryProtocol.verify(code, requestText, verifierKey)) { "كود الاستعادة غير صحيح أو يخص جهازًا أو طلبًا آخر" }
            val dao = db.securityDao()
            val trustedRequest = dao.auditById("recovery-request:${request.nonce}")
            // Only a request issued on this device by request() passes: the action, the user id
            // and the exact text must all match the stored row.
            require(trustedRequest?.action == "PASSWORD_RECOVERY_REQUEST" &&
                trustedRequest.entityId == request.userId && trustedRequest.summary == requestText) {
                "طلب الاستعادة غير موجود على هذا الجهاز"
            }
            // The used marker is written at the end of this same transaction, so a second reset
            // with the same nonce stops here.
            require(dao.auditById("recovery-used:${request.nonce}") == null) { "كود الاستعادة استُخدم بالفعل" }

            // User, active state, and credential proof must all still match the signed request.
            val user = requireNotNull(dao.findUserById(request.userId))
            // If the user's credential proof has changed since the request was made, the old code
            // no longer works.
            require(user.isActive && SavedSession.proof(user) == request.credentialProof) { "تغير الحساب أو الرقم السري؛ اطلب استعادة جديدة" }
            // hash() zeroes newPin, so the caller's array is blank after this call.
            val digest = PasswordHasher.hash(newPin)
            dao.upsertUser(
                user.copy(
                    passwordHash = digest.hash,
                    passwordSalt = digest.salt
                )
            )
            dao.insertAudit(
                AuditLogEntity(
                    "recovery-used:${request.nonce}",
                    "PASSWORD_RECOVERY_USED",
                    "USER",
                    user.id,
                    user.id,
                    "استعادة الرقم السري بكود دعم موقّع"
                )
            )
        }
    }
}
