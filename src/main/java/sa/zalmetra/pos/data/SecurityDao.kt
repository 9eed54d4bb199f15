/*
 * Room queries for user accounts and the audit log: user lookups by id, username, or matching
 * email or username, plus the newest 24-hour recovery request for a user.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao interface SecurityDao {
    @Query("select count(*) from users") suspend fun userCount(): Int
    /**
     * The Flow emits the sorted list again whenever the users table changes.
     */
    @Query("select * from users order by displayName") fun observeUsers(): Flow<List<UserEntity>>
    @Query("select * from users where id = :id") suspend fun findUserById(id: String): UserEntity?
    @Query("select * from users where username = :username") suspend fun findUser(username: String): UserEntity?
    @Query("select * from users where email = :identity or username = :identity limit 1")
    suspend fun findByIdentity(identity: String): UserEntity?
    @Query("select * from audit_log where action = '24H_RECOVERY_REQUESTED' and entityId = :userId order by createdAtUtc desc limit 1")
    suspend fun latestRecoveryRequest(userId: String): AuditLogEntity?
    @Query("select * from audit_log where id = :id") suspend fun auditById(id: String): AuditLogEntity?
    @Upsert suspend fun upsertUser(value: UserEntity)
    /**
     * With Room's default abort strategy, inserting an existing audit id throws rather than
     * overwriting.
     */
    @Insert suspend fun insertAudit(value: AuditLogEntity)
}
