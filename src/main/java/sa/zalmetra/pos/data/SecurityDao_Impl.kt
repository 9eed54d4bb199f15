/*
 * Implements SecurityDao over the users and audit_log tables that AppDatabase_Impl creates, in the
 * shape of Room's generated code: an upsert adapter for users, an abort-on-conflict insert adapter
 * for audit_log, and reads that map rows by column name.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SecurityDao_Impl(
  __db: RoomDatabase,
) : SecurityDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfUserEntity: EntityUpsertAdapter<UserEntity>

  private val __insertAdapterOfAuditLogEntity: EntityInsertAdapter<AuditLogEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfUserEntity = EntityUpsertAdapter<UserEntity>(object : EntityInsertAdapter<UserEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `users` (`id`,`username`,`email`,`displayName`,`passwordHash`,`passwordSalt`,`pinHash`,`role`,`permissionsCsv`,`isActive`,`googleSubject`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        __bindUser(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<UserEntity>() {
      protected override fun createQuery(): String = "UPDATE `users` SET `id` = ?,`username` = ?,`email` = ?,`displayName` = ?,`passwordHash` = ?,`passwordSalt` = ?,`pinHash` = ?,`role` = ?,`permissionsCsv` = ?,`isActive` = ?,`googleSubject` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        __bindUser(statement, entity)
        statement.bindText(12, entity.id)
      }
    })
    this.__insertAdapterOfAuditLogEntity = object : EntityInsertAdapter<AuditLogEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `audit_log` (`id`,`action`,`entityType`,`entityId`,`userId`,`summary`,`beforeJson`,`afterJson`,`createdAtUtc`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AuditLogEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.action)
        statement.bindText(3, entity.entityType)
        statement.bindText(4, entity.entityId)
        statement.bindText(5, entity.userId)
        statement.bindText(6, entity.summary)
        __bindTextOrNull(statement, 7, entity.beforeJson)
        __bindTextOrNull(statement, 8, entity.afterJson)
        statement.bindLong(9, entity.createdAtUtc)
      }
    }
  }

  public override suspend fun upsertUser(value: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfUserEntity.upsert(_connection, value)
  }

  public override suspend fun insertAudit(value: AuditLogEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAuditLogEntity.insert(_connection, value)
  }

  public override suspend fun userCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM users"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUsers(): Flow<List<UserEntity>> {
    val _sql: String = "SELECT * FROM users ORDER BY displayName"
    return createFlow(__db, false, arrayOf("users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<UserEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readUser(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findUserById(id: String): UserEntity? = __oneUser("SELECT * FROM users WHERE id = ?", id)

  public override suspend fun findUser(username: String): UserEntity? = __oneUser("SELECT * FROM users WHERE username = ?", username)

  /**
   * The users table has no mobile column: the identity is matched against email or username.
   */
  public override suspend fun findByIdentity(identity: String): UserEntity? = __oneUser("SELECT * FROM users WHERE email = ? OR username = ? LIMIT 1", identity, identity)

  public override suspend fun latestRecoveryRequest(userId: String): AuditLogEntity? = __oneAudit("SELECT * FROM audit_log WHERE action = '24H_RECOVERY_REQUESTED' AND entityId = ? ORDER BY createdAtUtc DESC LIMIT 1", userId)

  public override suspend fun auditById(id: String): AuditLogEntity? = __oneAudit("SELECT * FROM audit_log WHERE id = ?", id)

  private suspend fun __oneUser(_sql: String, vararg args: String): UserEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      if (_stmt.step()) __readUser(_stmt) else null
    } finally {
      _stmt.close()
    }
  }

  private suspend fun __oneAudit(_sql: String, vararg args: String): AuditLogEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      if (_stmt.step()) {
        AuditLogEntity(
          _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
          _stmt.getText(getColumnIndexOrThrow(_stmt, "action")),
          _stmt.getText(getColumnIndexOrThrow(_stmt, "entityType")),
          _stmt.getText(getColumnIndexOrThrow(_stmt, "entityId")),
          _stmt.getText(getColumnIndexOrThrow(_stmt, "userId")),
          _stmt.getText(getColumnIndexOrThrow(_stmt, "summary")),
          __textOrNull(_stmt, getColumnIndexOrThrow(_stmt, "beforeJson")),
          __textOrNull(_stmt, getColumnIndexOrThrow(_stmt, "afterJson")),
          _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAtUtc")),
        )
      } else {
        null
      }
    } finally {
      _stmt.close()
    }
  }

  private fun __readUser(_stmt: SQLiteStatement): UserEntity = UserEntity(
    _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "username")),
    __textOrNull(_stmt, getColumnIndexOrThrow(_stmt, "email")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "displayName")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "passwordHash")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "passwordSalt")),
    __textOrNull(_stmt, getColumnIndexOrThrow(_stmt, "pinHash")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "role")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "permissionsCsv")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "isActive")).toInt() != 0,
    __textOrNull(_stmt, getColumnIndexOrThrow(_stmt, "googleSubject")),
  )

  private fun __bindUser(statement: SQLiteStatement, entity: UserEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.username)
    __bindTextOrNull(statement, 3, entity.email)
    statement.bindText(4, entity.displayName)
    statement.bindText(5, entity.passwordHash)
    statement.bindText(6, entity.passwordSalt)
    __bindTextOrNull(statement, 7, entity.pinHash)
    statement.bindText(8, entity.role)
    statement.bindText(9, entity.permissionsCsv)
    statement.bindLong(10, if (entity.isActive) 1L else 0L)
    __bindTextOrNull(statement, 11, entity.googleSubject)
  }

  private fun __bindTextOrNull(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) statement.bindNull(index) else statement.bindText(index, value)
  }

  private fun __textOrNull(_stmt: SQLiteStatement, index: Int): String? = if (_stmt.isNull(index)) null else _stmt.getText(index)

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
