/*
 * Maps the finance tables of a Room database (financial_accounts, account_entries and vouchers,
 * plus a read-only join to fiscal_documents) to and from entity objects through hand-bound SQLite
 * statements. Writes go through four adapters built once in the constructor. Each write runs
 * inside performSuspending as a write transaction. Each read prepares a statement per call, finds
 * columns by name, steps rows into entities and closes the statement in a finally block. Two
 * methods return Flows built with createFlow, which re-run their query whenever Room reports a
 * write to the named table. No method combines writes, so posting an entry and changing an account
 * balance are separate commits unless the caller wraps them in one transaction.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * The suppressions silence warnings only and change no behavior. The class keeps one RoomDatabase
 * and four statement adapters, all assigned in init. It implements FinanceDao by sending every
 * call through that database.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE")
public class FinanceDao_Impl(
  __db: RoomDatabase,
) : FinanceDao {
  /**
   * Shared by every method. Writes and reads borrow a connection from it through
   * performSuspending. The two Flows register with its invalidation tracking, so they re-query
   * after writes to their tables.
   */
  private val __db: RoomDatabase

  /**
   * Used only by upsertAccounts. Its REPLACE conflict rule is what lets the same call both create
   * and overwrite accounts.
   */
  private val __insertAdapterOfFinancialAccountEntity: EntityInsertAdapter<FinancialAccountEntity>

  /**
   * Used only by insertEntry. Entries can be added, but this class has no path that changes or
   * deletes one.
   */
  private val __insertAdapterOfAccountEntryEntity: EntityInsertAdapter<AccountEntryEntity>

  /**
   * Used only by insertVoucher. No method in this class writes isVoided after the insert.
   */
  private val __insertAdapterOfVoucherEntity: EntityInsertAdapter<VoucherEntity>

  /**
   * Used only by updateAccount. It rewrites every column of one account row, matched by id.
   */
  private val __updateAdapterOfFinancialAccountEntity: EntityDeleteOrUpdateAdapter<FinancialAccountEntity>
  /**
   * Each adapter holds only its SQL text and its bind logic. Building them once here and reusing
   * them across calls therefore carries no per-call state between calls.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfFinancialAccountEntity = object : EntityInsertAdapter<FinancialAccountEntity>() {
      // When a row conflicts with an existing one, for example on an id already present, SQLite
      // deletes the old row and inserts this one. Every column, including balanceMinor, then takes
      // the entity's value, so a stale entity passed here overwrites whatever balance is stored.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `financial_accounts` (`id`,`number`,`name`,`type`,`balanceMinor`,`showOnDashboard`,`isSystem`,`isActive`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FinancialAccountEntity) {
        // Placeholders are numbered from 1 in the order of the column list above. Moving a column
        // in the SQL without moving its bind call writes values into the wrong columns, with no
        // error when the types agree.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.number)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.type)
        statement.bindLong(5, entity.balanceMinor)
        // Booleans are stored as the integers 1 and 0. The read paths turn any nonzero value back
        // into true.
        val _tmp: Int = if (entity.showOnDashboard) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSystem) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isActive) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
      }
    }
    this.__insertAdapterOfAccountEntryEntity = object : EntityInsertAdapter<AccountEntryEntity>() {
      // ABORT makes a second entry with an existing id, or any other constraint failure, throw and
      // roll back. The row is not replaced, so posted entries cannot be overwritten through this
      // adapter.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `account_entries` (`id`,`accountId`,`type`,`amountMinor`,`balanceBeforeMinor`,`balanceAfterMinor`,`referenceType`,`referenceId`,`description`,`entryDateUtc`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AccountEntryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.type)
        // Amounts and both running balances are Long minor units, bound as given. Nothing here
        // checks that balanceAfterMinor follows from balanceBeforeMinor and amountMinor. A caller
        // posting 1250 onto a balance of 5000 must compute and pass 6250 itself.
        statement.bindLong(4, entity.amountMinor)
        statement.bindLong(5, entity.balanceBeforeMinor)
        statement.bindLong(6, entity.balanceAfterMinor)
        statement.bindText(7, entity.referenceType)
        statement.bindText(8, entity.referenceId)
        // The nullable property is copied to a local so it can be smart-cast. A null description
        // is bound as SQL NULL rather than as text.
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpDescription)
        }
        statement.bindLong(10, entity.entryDateUtc)
      }
    }
    this.__insertAdapterOfVoucherEntity = object : EntityInsertAdapter<VoucherEntity>() {
      // Seventeen columns and seventeen placeholders, bound in the same order below. Adding a
      // VoucherEntity field means extending the column list, the placeholders and the bind calls
      // together.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `vouchers` (`id`,`number`,`type`,`accountId`,`counterAccountId`,`customerId`,`supplierId`,`amountMinor`,`partyName`,`paymentMethod`,`description`,`externalReference`,`purpose`,`voucherDateUtc`,`shiftId`,`isVoided`,`createdByUserId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VoucherEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.number)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.accountId)
        // Each optional reference becomes SQL NULL when absent. The readers test isNull before
        // reading these same columns, so the write and read sides agree on absence.
        val _tmpCounterAccountId: String? = entity.counterAccountId
        if (_tmpCounterAccountId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCounterAccountId)
        }
        val _tmpCustomerId: String? = entity.customerId
        if (_tmpCustomerId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCustomerId)
        }
        val _tmpSupplierId: String? = entity.supplierId
        if (_tmpSupplierId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSupplierId)
        }
        // amountMinor is a Long in minor units, bound without scaling or sign checks.
        statement.bindLong(8, entity.amountMinor)
        val _tmpPartyName: String? = entity.partyName
        if (_tmpPartyName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPartyName)
        }
        val _tmpPaymentMethod: String? = entity.paymentMethod
        if (_tmpPaymentMethod == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPaymentMethod)
        }
        // description and purpose are non-null in the entity. They are bound directly, with no
        // NULL branch, unlike the optional fields around them.
        statement.bindText(11, entity.description)
        val _tmpExternalReference: String? = entity.externalReference
        if (_tmpExternalReference == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpExternalReference)
        }
        statement.bindText(13, entity.purpose)
        // The voucher date is a Long. getVouchersBetween filters on this column, and
        // observeVouchers and getVouchersBetween sort on it.
        statement.bindLong(14, entity.voucherDateUtc)
        val _tmpShiftId: String? = entity.shiftId
        if (_tmpShiftId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpShiftId)
        }
        // The entity's flag is stored as 1 or 0. Only rows stored with 0 appear in observeVouchers
        // and getVouchersBetween.
        val _tmp: Int = if (entity.isVoided) 1 else 0
        statement.bindLong(16, _tmp.toLong())
        statement.bindText(17, entity.createdByUserId)
      }
    }
    this.__updateAdapterOfFinancialAccountEntity = object : EntityDeleteOrUpdateAdapter<FinancialAccountEntity>() {
      // All eight columns are rewritten, including id. The id is set to the same value the WHERE
      // clause matches, so the key never changes through this call. If no row has that id, nothing
      // is updated and the SQL raises no error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `financial_accounts` SET `id` = ?,`number` = ?,`name` = ?,`type` = ?,`balanceMinor` = ?,`showOnDashboard` = ?,`isSystem` = ?,`isActive` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FinancialAccountEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.number)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.type)
        statement.bindLong(5, entity.balanceMinor)
        val _tmp: Int = if (entity.showOnDashboard) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSystem) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isActive) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        // The ninth placeholder is the WHERE id. It also comes from the entity, so the entity
        // itself chooses which row changes.
        statement.bindText(9, entity.id)
      }
    }
  }

  /**
   * With isReadOnly false and inTransaction true, the whole list is written in one transaction, so
   * a failure on any element rolls back all of them. An empty list commits without touching the
   * table. The write invalidates financial_accounts, which makes observeAccounts emit again.
   */
  public override suspend fun upsertAccounts(values: List<FinancialAccountEntity>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfFinancialAccountEntity.insert(_connection, values)
    }
  }

  /**
   * Runs in its own write transaction, and a duplicate id throws out of this suspend call. It does
   * not touch financial_accounts. The matching balanceMinor change needs a separate updateAccount,
   * and only a transaction opened by the caller makes the pair atomic.
   */
  public override suspend fun insertEntry(value: AccountEntryEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAccountEntryEntity.insert(_connection, value)
    }
  }

  /**
   * Follows the same pattern as insertEntry: one write transaction per call, throwing on a
   * duplicate id. The write to vouchers makes observeVouchers re-query.
   */
  public override suspend fun insertVoucher(value: VoucherEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfVoucherEntity.insert(_connection, value)
    }
  }

  /**
   * Delegates to the update adapter and drops the changed-row count that handle produces. Callers
   * therefore cannot tell from this method whether the id existed.
   */
  public override suspend fun updateAccount(value: FinancialAccountEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfFinancialAccountEntity.handle(_connection, value)
    }
  }

  /**
   * With isReadOnly true and no transaction, this is a plain read on a borrowed connection. It
   * returns null when no voucher has this id.
   */
  public override suspend fun findVoucher(id: String): VoucherEntity? {
    // There is no LIMIT, but only the first row is ever stepped. At most one voucher is built even
    // if several rows matched.
    val _sql: String = "SELECT * FROM vouchers WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement on every exit, including a throw from a
      // column lookup or a getter.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Columns are found by name because SELECT * returns them in table order.
        // getColumnIndexOrThrow throws if a name is absent, so a table missing a column fails here
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfCounterAccountId: Int = getColumnIndexOrThrow(_stmt, "counterAccountId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfPartyName: Int = getColumnIndexOrThrow(_stmt, "partyName")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfExternalReference: Int = getColumnIndexOrThrow(_stmt, "externalReference")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfVoucherDateUtc: Int = getColumnIndexOrThrow(_stmt, "voucherDateUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfIsVoided: Int = getColumnIndexOrThrow(_stmt, "isVoided")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
        // step() returning false means no matching row, which yields null rather than an
        // exception.
        val _result: VoucherEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          // Nullable columns are checked with isNull first and mapped to Kotlin null. Non-null
          // columns such as number and type are read with getText directly.
          val _tmpCounterAccountId: String?
          if (_stmt.isNull(_columnIndexOfCounterAccountId)) {
            _tmpCounterAccountId = null
          } else {
            _tmpCounterAccountId = _stmt.getText(_columnIndexOfCounterAccountId)
          }
          val _tmpCustomerId: String?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          }
          val _tmpSupplierId: String?
          if (_stmt.isNull(_columnIndexOfSupplierId)) {
            _tmpSupplierId = null
          } else {
            _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
          }
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpPartyName: String?
          if (_stmt.isNull(_columnIndexOfPartyName)) {
            _tmpPartyName = null
          } else {
            _tmpPartyName = _stmt.getText(_columnIndexOfPartyName)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpExternalReference: String?
          if (_stmt.isNull(_columnIndexOfExternalReference)) {
            _tmpExternalReference = null
          } else {
            _tmpExternalReference = _stmt.getText(_columnIndexOfExternalReference)
          }
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpVoucherDateUtc: Long
          _tmpVoucherDateUtc = _stmt.getLong(_columnIndexOfVoucherDateUtc)
          val _tmpShiftId: String?
          if (_stmt.isNull(_columnIndexOfShiftId)) {
            _tmpShiftId = null
          } else {
            _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          }
          val _tmpIsVoided: Boolean
          val _tmp: Int
          // isVoided comes back as a Long, is narrowed to Int and compared with 0. A stored 1
          // gives true and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsVoided).toInt()
          _tmpIsVoided = _tmp != 0
          val _tmpCreatedByUserId: String
          _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
          // Arguments are positional and must follow VoucherEntity's constructor order. Swapping
          // two String fields would still compile and would silently mix their values.
          _result = VoucherEntity(_tmpId,_tmpNumber,_tmpType,_tmpAccountId,_tmpCounterAccountId,_tmpCustomerId,_tmpSupplierId,_tmpAmountMinor,_tmpPartyName,_tmpPaymentMethod,_tmpDescription,_tmpExternalReference,_tmpPurpose,_tmpVoucherDateUtc,_tmpShiftId,_tmpIsVoided,_tmpCreatedByUserId)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the vouchers whose shiftId equals the argument, voided ones included. Vouchers with a
   * NULL shiftId never match, because NULL compares unequal to any bound value.
   */
  public override suspend fun shiftVouchers(shift: String): List<VoucherEntity> {
    // The cap is 10001 rows and there is no ORDER BY. Neither the order nor which rows are kept
    // past the cap is fixed.
    val _sql: String = "SELECT * FROM vouchers WHERE shiftId=? LIMIT 10001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shift)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfCounterAccountId: Int = getColumnIndexOrThrow(_stmt, "counterAccountId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfPartyName: Int = getColumnIndexOrThrow(_stmt, "partyName")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfExternalReference: Int = getColumnIndexOrThrow(_stmt, "externalReference")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfVoucherDateUtc: Int = getColumnIndexOrThrow(_stmt, "voucherDateUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfIsVoided: Int = getColumnIndexOrThrow(_stmt, "isVoided")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
        val _result: MutableList<VoucherEntity> = mutableListOf()
        // Each step builds one entity. A shift with no vouchers yields an empty list, never null.
        while (_stmt.step()) {
          val _item: VoucherEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpCounterAccountId: String?
          if (_stmt.isNull(_columnIndexOfCounterAccountId)) {
            _tmpCounterAccountId = null
          } else {
            _tmpCounterAccountId = _stmt.getText(_columnIndexOfCounterAccountId)
          }
          val _tmpCustomerId: String?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          }
          val _tmpSupplierId: String?
          if (_stmt.isNull(_columnIndexOfSupplierId)) {
            _tmpSupplierId = null
          } else {
            _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
          }
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpPartyName: String?
          if (_stmt.isNull(_columnIndexOfPartyName)) {
            _tmpPartyName = null
          } else {
            _tmpPartyName = _stmt.getText(_columnIndexOfPartyName)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpExternalReference: String?
          if (_stmt.isNull(_columnIndexOfExternalReference)) {
            _tmpExternalReference = null
          } else {
            _tmpExternalReference = _stmt.getText(_columnIndexOfExternalReference)
          }
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpVoucherDateUtc: Long
          _tmpVoucherDateUtc = _stmt.getLong(_columnIndexOfVoucherDateUtc)
          val _tmpShiftId: String?
          if (_stmt.isNull(_columnIndexOfShiftId)) {
            _tmpShiftId = null
          } else {
            _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          }
          val _tmpIsVoided: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVoided).toInt()
          _tmpIsVoided = _tmp != 0
          val _tmpCreatedByUserId: String
          _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
          // The field mapping is the same as in findVoucher, so the two must change together when
          // the entity changes.
          _item = VoucherEntity(_tmpId,_tmpNumber,_tmpType,_tmpAccountId,_tmpCounterAccountId,_tmpCustomerId,_tmpSupplierId,_tmpAmountMinor,_tmpPartyName,_tmpPaymentMethod,_tmpDescription,_tmpExternalReference,_tmpPurpose,_tmpVoucherDateUtc,_tmpShiftId,_tmpIsVoided,_tmpCreatedByUserId)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every account entry whose referenceId equals id, across all accounts and entry types.
   * Results are capped at 10001 rows, in no fixed order.
   */
  public override suspend fun referenceEntries(id: String): List<AccountEntryEntity> {
    val _sql: String = "SELECT * FROM account_entries WHERE referenceId=? LIMIT 10001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Ten columns are mapped. They must match AccountEntryEntity's constructor order at the
        // build step below.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfBalanceBeforeMinor: Int = getColumnIndexOrThrow(_stmt, "balanceBeforeMinor")
        val _columnIndexOfBalanceAfterMinor: Int = getColumnIndexOrThrow(_stmt, "balanceAfterMinor")
        val _columnIndexOfReferenceType: Int = getColumnIndexOrThrow(_stmt, "referenceType")
        val _columnIndexOfReferenceId: Int = getColumnIndexOrThrow(_stmt, "referenceId")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfEntryDateUtc: Int = getColumnIndexOrThrow(_stmt, "entryDateUtc")
        val _result: MutableList<AccountEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AccountEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpBalanceBeforeMinor: Long
          _tmpBalanceBeforeMinor = _stmt.getLong(_columnIndexOfBalanceBeforeMinor)
          val _tmpBalanceAfterMinor: Long
          _tmpBalanceAfterMinor = _stmt.getLong(_columnIndexOfBalanceAfterMinor)
          val _tmpReferenceType: String
          _tmpReferenceType = _stmt.getText(_columnIndexOfReferenceType)
          val _tmpReferenceId: String
          _tmpReferenceId = _stmt.getText(_columnIndexOfReferenceId)
          // description is the only nullable entry column and the only one read behind an isNull
          // check.
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpEntryDateUtc: Long
          _tmpEntryDateUtc = _stmt.getLong(_columnIndexOfEntryDateUtc)
          _item = AccountEntryEntity(_tmpId,_tmpAccountId,_tmpType,_tmpAmountMinor,_tmpBalanceBeforeMinor,_tmpBalanceAfterMinor,_tmpReferenceType,_tmpReferenceId,_tmpDescription,_tmpEntryDateUtc)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects entries tied to fiscal documents issued within a time window. The join keeps only
   * entries whose referenceId equals some fiscal_documents.id, so entries with no matching
   * document are dropped.
   */
  public override suspend fun fiscalPeriodEntries(from: Long, until: Long): List<AccountEntryEntity> {
    // The window is half-open. With from 1000 and until 2000, a document issued at 1000 is
    // included and one issued at 2000 is not, so consecutive periods can share a boundary without
    // counting it twice. e.* limits the result to entry columns, so the name lookups below cannot
    // pick a document column. The cap is 100001 rows.
    val _sql: String = "SELECT e.* FROM account_entries e JOIN fiscal_documents d ON d.id=e.referenceId WHERE d.issuedAtUtc>=? AND d.issuedAtUtc<? LIMIT 100001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Argument 1 binds the lower bound and argument 2 the upper. If from is not below until,
        // no issue time can satisfy both conditions and the list is empty.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfBalanceBeforeMinor: Int = getColumnIndexOrThrow(_stmt, "balanceBeforeMinor")
        val _columnIndexOfBalanceAfterMinor: Int = getColumnIndexOrThrow(_stmt, "balanceAfterMinor")
        val _columnIndexOfReferenceType: Int = getColumnIndexOrThrow(_stmt, "referenceType")
        val _columnIndexOfReferenceId: Int = getColumnIndexOrThrow(_stmt, "referenceId")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfEntryDateUtc: Int = getColumnIndexOrThrow(_stmt, "entryDateUtc")
        val _result: MutableList<AccountEntryEntity> = mutableListOf()
        // There is no ORDER BY, so entries arrive in no fixed order. An empty window yields an
        // empty list.
        while (_stmt.step()) {
          val _item: AccountEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpBalanceBeforeMinor: Long
          _tmpBalanceBeforeMinor = _stmt.getLong(_columnIndexOfBalanceBeforeMinor)
          val _tmpBalanceAfterMinor: Long
          _tmpBalanceAfterMinor = _stmt.getLong(_columnIndexOfBalanceAfterMinor)
          val _tmpReferenceType: String
          _tmpReferenceType = _stmt.getText(_columnIndexOfReferenceType)
          val _tmpReferenceId: String
          _tmpReferenceId = _stmt.getText(_columnIndexOfReferenceId)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpEntryDateUtc: Long
          _tmpEntryDateUtc = _stmt.getLong(_columnIndexOfEntryDateUtc)
          _item = AccountEntryEntity(_tmpId,_tmpAccountId,_tmpType,_tmpAmountMinor,_tmpBalanceBeforeMinor,_tmpBalanceAfterMinor,_tmpReferenceType,_tmpReferenceId,_tmpDescription,_tmpEntryDateUtc)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the active accounts sorted by number. It emits again each time financial_accounts is
   * written, including writes from upsertAccounts and updateAccount.
   */
  public override fun observeAccounts(): Flow<List<FinancialAccountEntity>> {
    // Inactive accounts are hidden here but are still returned by findAccount and counted by
    // accountCount.
    val _sql: String = "SELECT * FROM financial_accounts WHERE isActive = 1 ORDER BY number"
    // The table array tells Room which invalidations re-run the query. If this SQL ever reads
    // another table, that table must be added, or changes to it will not produce a new emission.
    return createFlow(__db, false, arrayOf("financial_accounts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfBalanceMinor: Int = getColumnIndexOrThrow(_stmt, "balanceMinor")
        val _columnIndexOfShowOnDashboard: Int = getColumnIndexOrThrow(_stmt, "showOnDashboard")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: MutableList<FinancialAccountEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FinancialAccountEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpBalanceMinor: Long
          _tmpBalanceMinor = _stmt.getLong(_columnIndexOfBalanceMinor)
          val _tmpShowOnDashboard: Boolean
          // Uses the same 1/0 decoding as the write side: any nonzero integer becomes true.
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShowOnDashboard).toInt()
          _tmpShowOnDashboard = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          _item = FinancialAccountEntity(_tmpId,_tmpNumber,_tmpName,_tmpType,_tmpBalanceMinor,_tmpShowOnDashboard,_tmpIsSystem,_tmpIsActive)
          _result.add(_item)
        }
        // The whole list is rebuilt on each run, so every emission is a fresh snapshot rather than
        // a change set.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits non-voided vouchers, newest first, and re-emits whenever the vouchers table changes. A
   * row whose isVoided becomes 1 drops out of the next emission.
   */
  public override fun observeVouchers(): Flow<List<VoucherEntity>> {
    val _sql: String = "SELECT * FROM vouchers WHERE isVoided = 0 ORDER BY voucherDateUtc DESC"
    // Only vouchers is watched, so writes to accounts or entries do not make this Flow emit.
    return createFlow(__db, false, arrayOf("vouchers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfCounterAccountId: Int = getColumnIndexOrThrow(_stmt, "counterAccountId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfPartyName: Int = getColumnIndexOrThrow(_stmt, "partyName")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfExternalReference: Int = getColumnIndexOrThrow(_stmt, "externalReference")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfVoucherDateUtc: Int = getColumnIndexOrThrow(_stmt, "voucherDateUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfIsVoided: Int = getColumnIndexOrThrow(_stmt, "isVoided")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
        val _result: MutableList<VoucherEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VoucherEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpCounterAccountId: String?
          if (_stmt.isNull(_columnIndexOfCounterAccountId)) {
            _tmpCounterAccountId = null
          } else {
            _tmpCounterAccountId = _stmt.getText(_columnIndexOfCounterAccountId)
          }
          val _tmpCustomerId: String?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          }
          val _tmpSupplierId: String?
          if (_stmt.isNull(_columnIndexOfSupplierId)) {
            _tmpSupplierId = null
          } else {
            _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
          }
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpPartyName: String?
          if (_stmt.isNull(_columnIndexOfPartyName)) {
            _tmpPartyName = null
          } else {
            _tmpPartyName = _stmt.getText(_columnIndexOfPartyName)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpExternalReference: String?
          if (_stmt.isNull(_columnIndexOfExternalReference)) {
            _tmpExternalReference = null
          } else {
            _tmpExternalReference = _stmt.getText(_columnIndexOfExternalReference)
          }
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpVoucherDateUtc: Long
          _tmpVoucherDateUtc = _stmt.getLong(_columnIndexOfVoucherDateUtc)
          val _tmpShiftId: String?
          if (_stmt.isNull(_columnIndexOfShiftId)) {
            _tmpShiftId = null
          } else {
            _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          }
          val _tmpIsVoided: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVoided).toInt()
          _tmpIsVoided = _tmp != 0
          val _tmpCreatedByUserId: String
          _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
          // The mapping is identical to findVoucher and shiftVouchers.
          _item = VoucherEntity(_tmpId,_tmpNumber,_tmpType,_tmpAccountId,_tmpCounterAccountId,_tmpCustomerId,_tmpSupplierId,_tmpAmountMinor,_tmpPartyName,_tmpPaymentMethod,_tmpDescription,_tmpExternalReference,_tmpPurpose,_tmpVoucherDateUtc,_tmpShiftId,_tmpIsVoided,_tmpCreatedByUserId)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns non-voided vouchers dated within the range, oldest first, with no row cap.
   */
  public override suspend fun getVouchersBetween(fromUtc: Long, toUtc: Long): List<VoucherEntity> {
    // BETWEEN includes both ends. With fromUtc 1000 and toUtc 2000, vouchers at 1000 and at 2000
    // are both returned, unlike the half-open window in fiscalPeriodEntries. Adjacent ranges that
    // share an end value therefore both return a voucher dated exactly on that value.
    val _sql: String = "SELECT * FROM vouchers WHERE isVoided = 0 AND voucherDateUtc BETWEEN ? AND ? ORDER BY voucherDateUtc"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // fromUtc binds the lower bound and toUtc the upper. If fromUtc exceeds toUtc, BETWEEN
        // matches nothing and the list is empty.
        _stmt.bindLong(_argIndex, fromUtc)
        _argIndex = 2
        _stmt.bindLong(_argIndex, toUtc)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfCounterAccountId: Int = getColumnIndexOrThrow(_stmt, "counterAccountId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfPartyName: Int = getColumnIndexOrThrow(_stmt, "partyName")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfExternalReference: Int = getColumnIndexOrThrow(_stmt, "externalReference")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfVoucherDateUtc: Int = getColumnIndexOrThrow(_stmt, "voucherDateUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfIsVoided: Int = getColumnIndexOrThrow(_stmt, "isVoided")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
        val _result: MutableList<VoucherEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VoucherEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpCounterAccountId: String?
          if (_stmt.isNull(_columnIndexOfCounterAccountId)) {
            _tmpCounterAccountId = null
          } else {
            _tmpCounterAccountId = _stmt.getText(_columnIndexOfCounterAccountId)
          }
          val _tmpCustomerId: String?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          }
          val _tmpSupplierId: String?
          if (_stmt.isNull(_columnIndexOfSupplierId)) {
            _tmpSupplierId = null
          } else {
            _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
          }
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpPartyName: String?
          if (_stmt.isNull(_columnIndexOfPartyName)) {
            _tmpPartyName = null
          } else {
            _tmpPartyName = _stmt.getText(_columnIndexOfPartyName)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpExternalReference: String?
          if (_stmt.isNull(_columnIndexOfExternalReference)) {
            _tmpExternalReference = null
          } else {
            _tmpExternalReference = _stmt.getText(_columnIndexOfExternalReference)
          }
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpVoucherDateUtc: Long
          _tmpVoucherDateUtc = _stmt.getLong(_columnIndexOfVoucherDateUtc)
          val _tmpShiftId: String?
          if (_stmt.isNull(_columnIndexOfShiftId)) {
            _tmpShiftId = null
          } else {
            _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          }
          val _tmpIsVoided: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVoided).toInt()
          _tmpIsVoided = _tmp != 0
          val _tmpCreatedByUserId: String
          _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
          _item = VoucherEntity(_tmpId,_tmpNumber,_tmpType,_tmpAccountId,_tmpCounterAccountId,_tmpCustomerId,_tmpSupplierId,_tmpAmountMinor,_tmpPartyName,_tmpPaymentMethod,_tmpDescription,_tmpExternalReference,_tmpPurpose,_tmpVoucherDateUtc,_tmpShiftId,_tmpIsVoided,_tmpCreatedByUserId)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one account by id regardless of isActive, so deactivated accounts are still found
   * here. Returns null when the id is absent.
   */
  public override suspend fun findAccount(id: String): FinancialAccountEntity? {
    // LIMIT 1 ends the query after the first match, and the code reads at most one row either way.
    val _sql: String = "SELECT * FROM financial_accounts WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfBalanceMinor: Int = getColumnIndexOrThrow(_stmt, "balanceMinor")
        val _columnIndexOfShowOnDashboard: Int = getColumnIndexOrThrow(_stmt, "showOnDashboard")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: FinancialAccountEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpBalanceMinor: Long
          _tmpBalanceMinor = _stmt.getLong(_columnIndexOfBalanceMinor)
          val _tmpShowOnDashboard: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShowOnDashboard).toInt()
          _tmpShowOnDashboard = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          _result = FinancialAccountEntity(_tmpId,_tmpNumber,_tmpName,_tmpType,_tmpBalanceMinor,_tmpShowOnDashboard,_tmpIsSystem,_tmpIsActive)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every account row, active or not.
   */
  public override suspend fun accountCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM financial_accounts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, with 0 for an empty table. The else branch only
        // covers a step that finds nothing.
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as a Long and is narrowed to Int. A value beyond Int range would
          // wrap.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the active account of the given type with the smallest number, or null when none is
   * active. With several accounts of one type, the ORDER BY decides which one is returned.
   */
  public override suspend fun firstByType(type: String): FinancialAccountEntity? {
    // Unlike findAccount, this skips inactive accounts. Deactivating the first account of a type
    // makes this return the next one by number.
    val _sql: String = "SELECT * FROM financial_accounts WHERE type = ? AND isActive = 1 ORDER BY number LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfBalanceMinor: Int = getColumnIndexOrThrow(_stmt, "balanceMinor")
        val _columnIndexOfShowOnDashboard: Int = getColumnIndexOrThrow(_stmt, "showOnDashboard")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: FinancialAccountEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpBalanceMinor: Long
          _tmpBalanceMinor = _stmt.getLong(_columnIndexOfBalanceMinor)
          val _tmpShowOnDashboard: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShowOnDashboard).toInt()
          _tmpShowOnDashboard = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          _result = FinancialAccountEntity(_tmpId,_tmpNumber,_tmpName,_tmpType,_tmpBalanceMinor,_tmpShowOnDashboard,_tmpIsSystem,_tmpIsActive)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed, because every column maps directly to String, Long or Boolean
   * through the bind and get calls above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
