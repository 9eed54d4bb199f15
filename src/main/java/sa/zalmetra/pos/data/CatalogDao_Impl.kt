/*
 * Maps rows of the products and categories tables to ProductEntity and CategoryEntity objects and
 * back, implementing CatalogDao on top of a RoomDatabase. Writes go through three adapters built
 * once in the constructor; each holds one SQL statement and a bind routine that copies entity
 * fields into numbered placeholders. Reads prepare a statement, look up every column index by
 * name, step through the rows to build entities, and close the statement in a finally block.
 * Suspending methods run through performSuspending, with writes inside a transaction, while the
 * observe methods return Flows that re-run their query whenever a listed table changes. Booleans
 * are stored as 1 or 0 and read back as "not zero", and nullable fields map to SQL NULL in both
 * directions.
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

/**
 * CatalogDao implementation tied to one RoomDatabase. Besides that database and the prebuilt
 * adapters it keeps no state, so every call reads the tables as they are at that moment.
 */
public class CatalogDao_Impl(
  __db: RoomDatabase,
) : CatalogDao {
  /**
   * Database handle given to every performSuspending and createFlow call; it supplies the
   * connections that the statements are prepared on.
   */
  private val __db: RoomDatabase

  /**
   * Writes whole product rows with INSERT OR REPLACE; upsertProducts is its only user.
   */
  private val __insertAdapterOfProductEntity: EntityInsertAdapter<ProductEntity>

  /**
   * Rewrites one existing product row, matched by id; updateProduct is its only user.
   */
  private val __updateAdapterOfProductEntity: EntityDeleteOrUpdateAdapter<ProductEntity>

  /**
   * Category writer that pairs an insert adapter with an update adapter; upsertCategories is its
   * only user.
   */
  private val __upsertAdapterOfCategoryEntity: EntityUpsertAdapter<CategoryEntity>
  /**
   * The database is assigned first and the adapters are built next. The adapters hold only SQL
   * text and bind logic, so building them does not touch the database.
   */
  init {
    this.__db = __db
    // With INSERT OR REPLACE, SQLite deletes any row that conflicts on a uniqueness constraint and
    // inserts the new one. Every column therefore comes from the given entity; values are never
    // merged with the old row.
    this.__insertAdapterOfProductEntity = object : EntityInsertAdapter<ProductEntity>() {
      // The 24 column names and 24 placeholders must stay in the same order as the bind indexes
      // below. Adding a ProductEntity field means adding a column, a placeholder and a bind call
      // together.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `products` (`id`,`productNumber`,`sku`,`barcode`,`nameAr`,`nameEn`,`categoryId`,`purchasePriceMinor`,`salePriceMinor`,`alternateSalePriceMinor`,`costMinor`,`isTaxable`,`taxRateBasisPoints`,`priceIncludesTax`,`reorderLevelMilli`,`currentQuantityMilli`,`imageUri`,`notes`,`isActive`,`isFavorite`,`isDeleted`,`updatedAtUtc`,`optionsJson`,`sortOrder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds fields by position, starting at index 1 as SQLite requires. Non-null fields are
      // bound directly, and nullable ones pass through a null check that binds SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: ProductEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.productNumber)
        // Each nullable field is copied to a local so the smart cast to non-null holds after the
        // null test. A null sku is stored as SQL NULL, not as an empty string.
        val _tmpSku: String? = entity.sku
        if (_tmpSku == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSku)
        }
        val _tmpBarcode: String? = entity.barcode
        if (_tmpBarcode == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpBarcode)
        }
        // nameAr is non-null and bound without a check, unlike nameEn just below.
        statement.bindText(5, entity.nameAr)
        val _tmpNameEn: String? = entity.nameEn
        if (_tmpNameEn == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNameEn)
        }
        val _tmpCategoryId: String? = entity.categoryId
        if (_tmpCategoryId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCategoryId)
        }
        // Price fields are bound as the Long values they hold, with no scaling or rounding. For
        // example, salePriceMinor 1250 is stored as the integer 1250.
        statement.bindLong(8, entity.purchasePriceMinor)
        statement.bindLong(9, entity.salePriceMinor)
        // A null alternateSalePriceMinor binds SQL NULL, so "no value" stays distinct from a
        // stored 0.
        val _tmpAlternateSalePriceMinor: Long? = entity.alternateSalePriceMinor
        if (_tmpAlternateSalePriceMinor == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpAlternateSalePriceMinor)
        }
        statement.bindLong(11, entity.costMinor)
        // SQLite has no boolean type, so true is bound as 1 and false as 0. The readers turn any
        // non-zero value back into true.
        val _tmp: Int = if (entity.isTaxable) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        // taxRateBasisPoints is an Int widened to Long for binding; the readers narrow it back
        // with toInt().
        statement.bindLong(13, entity.taxRateBasisPoints.toLong())
        val _tmp_1: Int = if (entity.priceIncludesTax) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        // reorderLevelMilli and currentQuantityMilli are bound unchanged as Longs.
        statement.bindLong(15, entity.reorderLevelMilli)
        statement.bindLong(16, entity.currentQuantityMilli)
        val _tmpImageUri: String? = entity.imageUri
        if (_tmpImageUri == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpImageUri)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpNotes)
        }
        val _tmp_2: Int = if (entity.isActive) 1 else 0
        statement.bindLong(19, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(20, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(21, _tmp_4.toLong())
        // updatedAtUtc is stored exactly as it is set on the entity; this routine reads no clock.
        statement.bindLong(22, entity.updatedAtUtc)
        // optionsJson is non-null and bound as the text it holds; nothing here parses or checks
        // it.
        statement.bindText(23, entity.optionsJson)
        // This is the product's own sortOrder, which the product queries apply only after their
        // category-based keys.
        statement.bindLong(24, entity.sortOrder.toLong())
      }
    }
    // On a constraint violation, UPDATE OR ABORT stops the statement and undoes its changes. When
    // no row has the given id, the statement changes nothing and raises no error.
    this.__updateAdapterOfProductEntity = object : EntityDeleteOrUpdateAdapter<ProductEntity>() {
      // The WHERE id = ? placeholder is the 25th parameter, after the 24 SET values. SET id = ?
      // writes back the same id that the WHERE clause matches, so the key value is unchanged.
      protected override fun createQuery(): String = "UPDATE OR ABORT `products` SET `id` = ?,`productNumber` = ?,`sku` = ?,`barcode` = ?,`nameAr` = ?,`nameEn` = ?,`categoryId` = ?,`purchasePriceMinor` = ?,`salePriceMinor` = ?,`alternateSalePriceMinor` = ?,`costMinor` = ?,`isTaxable` = ?,`taxRateBasisPoints` = ?,`priceIncludesTax` = ?,`reorderLevelMilli` = ?,`currentQuantityMilli` = ?,`imageUri` = ?,`notes` = ?,`isActive` = ?,`isFavorite` = ?,`isDeleted` = ?,`updatedAtUtc` = ?,`optionsJson` = ?,`sortOrder` = ? WHERE `id` = ?"

      // Binds indexes 1 to 24 in the same order as the insert adapter, then binds the id again at
      // 25 for the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: ProductEntity) {
        // Index 1 receives the entity id for the SET clause; index 25 receives the same id for the
        // WHERE clause.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.productNumber)
        val _tmpSku: String? = entity.sku
        if (_tmpSku == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSku)
        }
        val _tmpBarcode: String? = entity.barcode
        if (_tmpBarcode == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpBarcode)
        }
        statement.bindText(5, entity.nameAr)
        val _tmpNameEn: String? = entity.nameEn
        if (_tmpNameEn == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNameEn)
        }
        val _tmpCategoryId: String? = entity.categoryId
        if (_tmpCategoryId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCategoryId)
        }
        statement.bindLong(8, entity.purchasePriceMinor)
        statement.bindLong(9, entity.salePriceMinor)
        val _tmpAlternateSalePriceMinor: Long? = entity.alternateSalePriceMinor
        if (_tmpAlternateSalePriceMinor == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpAlternateSalePriceMinor)
        }
        statement.bindLong(11, entity.costMinor)
        val _tmp: Int = if (entity.isTaxable) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindLong(13, entity.taxRateBasisPoints.toLong())
        val _tmp_1: Int = if (entity.priceIncludesTax) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        statement.bindLong(15, entity.reorderLevelMilli)
        statement.bindLong(16, entity.currentQuantityMilli)
        val _tmpImageUri: String? = entity.imageUri
        if (_tmpImageUri == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpImageUri)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpNotes)
        }
        val _tmp_2: Int = if (entity.isActive) 1 else 0
        statement.bindLong(19, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(20, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(21, _tmp_4.toLong())
        statement.bindLong(22, entity.updatedAtUtc)
        statement.bindText(23, entity.optionsJson)
        statement.bindLong(24, entity.sortOrder.toLong())
        // This second id binding selects the row to update. If the entity's id matches no row,
        // zero rows are affected.
        statement.bindText(25, entity.id)
      }
    }
    // EntityUpsertAdapter first tries the plain INSERT below for each item. If the insert fails on
    // a uniqueness conflict, it runs the UPDATE adapter for that item instead, so an existing
    // category keeps its row and is overwritten column by column.
    this.__upsertAdapterOfCategoryEntity = EntityUpsertAdapter<CategoryEntity>(object : EntityInsertAdapter<CategoryEntity>() {
      // A plain INSERT with no conflict clause, so a duplicate key raises the error that sends the
      // upsert to the update path.
      protected override fun createQuery(): String = "INSERT INTO `categories` (`id`,`nameAr`,`colorArgb`,`sortOrder`,`isActive`,`iconKey`,`nameEn`,`usage`,`menuBackground`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Binds the nine category columns in declaration order. Only nameEn may be null; the other
      // eight are bound directly.
      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.nameAr)
        // colorArgb is bound as the Long it holds, without narrowing, so values above
        // Int.MAX_VALUE are stored unchanged.
        statement.bindLong(3, entity.colorArgb)
        statement.bindLong(4, entity.sortOrder.toLong())
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        // iconKey, usage and menuBackground are non-null text fields and are bound as given.
        statement.bindText(6, entity.iconKey)
        val _tmpNameEn: String? = entity.nameEn
        if (_tmpNameEn == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpNameEn)
        }
        statement.bindText(8, entity.usage)
        statement.bindText(9, entity.menuBackground)
      }
    }, object : EntityDeleteOrUpdateAdapter<CategoryEntity>() {
      // The update half of the upsert. It overwrites all nine columns of the row matched by id,
      // and index 10 holds that id for the WHERE clause.
      protected override fun createQuery(): String = "UPDATE `categories` SET `id` = ?,`nameAr` = ?,`colorArgb` = ?,`sortOrder` = ?,`isActive` = ?,`iconKey` = ?,`nameEn` = ?,`usage` = ?,`menuBackground` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.nameAr)
        statement.bindLong(3, entity.colorArgb)
        statement.bindLong(4, entity.sortOrder.toLong())
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.iconKey)
        val _tmpNameEn: String? = entity.nameEn
        if (_tmpNameEn == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpNameEn)
        }
        statement.bindText(8, entity.usage)
        statement.bindText(9, entity.menuBackground)
        // Same id as index 1, so the key column is written back unchanged.
        statement.bindText(10, entity.id)
      }
    })
  }

  /**
   * Inserts or replaces every product in one write transaction: the arguments mean not read-only
   * and inside a transaction. A failure on any item rolls back the whole batch, and an empty list
   * writes nothing.
   */
  public override suspend fun upsertProducts(items: List<ProductEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProductEntity.insert(_connection, items)
  }

  /**
   * Runs the single-row update in a write transaction. The affected-row count from handle is
   * discarded, so callers cannot tell whether a matching row existed.
   */
  public override suspend fun updateProduct(product: ProductEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfProductEntity.handle(_connection, product)
  }

  /**
   * Upserts all categories in one write transaction. Items that collide with an existing key are
   * updated in place rather than deleted and reinserted.
   */
  public override suspend fun upsertCategories(items: List<CategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCategoryEntity.upsert(_connection, items)
  }

  /**
   * Returns every product whose barcode equals the argument exactly, including inactive and
   * deleted rows. The query has no ORDER BY, so the order is not guaranteed, and no match gives an
   * empty list.
   */
  public override suspend fun productsWithBarcode(barcode: String): List<ProductEntity> {
    // barcode=? never matches rows whose barcode is NULL, because an SQL comparison with NULL is
    // never true.
    val _sql: String = "SELECT * FROM products WHERE barcode=?"
    // Runs read-only and outside a transaction; the lambda's last expression becomes the method's
    // return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement on both a normal return and an exception, so
      // a failed read still releases it.
      try {
        // The only placeholder is bound at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, barcode)
        // Column indexes are looked up by name once, before the loop, so the column order produced
        // by SELECT * does not matter. A missing column throws instead of silently reading the
        // wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProductNumber: Int = getColumnIndexOrThrow(_stmt, "productNumber")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfPurchasePriceMinor: Int = getColumnIndexOrThrow(_stmt, "purchasePriceMinor")
        val _columnIndexOfSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "salePriceMinor")
        val _columnIndexOfAlternateSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "alternateSalePriceMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfIsTaxable: Int = getColumnIndexOrThrow(_stmt, "isTaxable")
        val _columnIndexOfTaxRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "taxRateBasisPoints")
        val _columnIndexOfPriceIncludesTax: Int = getColumnIndexOrThrow(_stmt, "priceIncludesTax")
        val _columnIndexOfReorderLevelMilli: Int = getColumnIndexOrThrow(_stmt, "reorderLevelMilli")
        val _columnIndexOfCurrentQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "currentQuantityMilli")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfUpdatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "updatedAtUtc")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        // Rows are collected into a new list on every call; the list is returned with the type
        // List.
        val _result: MutableList<ProductEntity> = mutableListOf()
        // step() returns true while a row is available and false at the end, so a query with no
        // matching rows leaves the list empty.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProductNumber: String
          _tmpProductNumber = _stmt.getText(_columnIndexOfProductNumber)
          // Nullable columns are checked with isNull first, so SQL NULL comes back as Kotlin null
          // instead of being read as text.
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpCategoryId: String?
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          }
          val _tmpPurchasePriceMinor: Long
          _tmpPurchasePriceMinor = _stmt.getLong(_columnIndexOfPurchasePriceMinor)
          val _tmpSalePriceMinor: Long
          _tmpSalePriceMinor = _stmt.getLong(_columnIndexOfSalePriceMinor)
          val _tmpAlternateSalePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfAlternateSalePriceMinor)) {
            _tmpAlternateSalePriceMinor = null
          } else {
            _tmpAlternateSalePriceMinor = _stmt.getLong(_columnIndexOfAlternateSalePriceMinor)
          }
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpIsTaxable: Boolean
          val _tmp: Int
          // Flag columns are read as Long, narrowed to Int and compared with 0, so 1 or any other
          // non-zero value means true.
          _tmp = _stmt.getLong(_columnIndexOfIsTaxable).toInt()
          _tmpIsTaxable = _tmp != 0
          val _tmpTaxRateBasisPoints: Int
          // toInt() keeps only the low 32 bits of the stored Long. Values written through the
          // adapters always fit, because they start out as Int.
          _tmpTaxRateBasisPoints = _stmt.getLong(_columnIndexOfTaxRateBasisPoints).toInt()
          val _tmpPriceIncludesTax: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPriceIncludesTax).toInt()
          _tmpPriceIncludesTax = _tmp_1 != 0
          val _tmpReorderLevelMilli: Long
          _tmpReorderLevelMilli = _stmt.getLong(_columnIndexOfReorderLevelMilli)
          val _tmpCurrentQuantityMilli: Long
          _tmpCurrentQuantityMilli = _stmt.getLong(_columnIndexOfCurrentQuantityMilli)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpUpdatedAtUtc: Long
          _tmpUpdatedAtUtc = _stmt.getLong(_columnIndexOfUpdatedAtUtc)
          val _tmpOptionsJson: String
          // optionsJson is read without a null check, which matches the non-null value the
          // adapters always bind.
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // The 24 arguments are passed by position, so their order must match the ProductEntity
          // constructor. Reordering entity fields requires changing this call and every copy of it
          // below.
          _item = ProductEntity(_tmpId,_tmpProductNumber,_tmpSku,_tmpBarcode,_tmpNameAr,_tmpNameEn,_tmpCategoryId,_tmpPurchasePriceMinor,_tmpSalePriceMinor,_tmpAlternateSalePriceMinor,_tmpCostMinor,_tmpIsTaxable,_tmpTaxRateBasisPoints,_tmpPriceIncludesTax,_tmpReorderLevelMilli,_tmpCurrentQuantityMilli,_tmpImageUri,_tmpNotes,_tmpIsActive,_tmpIsFavorite,_tmpIsDeleted,_tmpUpdatedAtUtc,_tmpOptionsJson,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement even when a getter or the constructor throws partway through the
        // rows.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of the active categories. Each change to the categories table re-runs the query
   * and emits a fresh list, and the first query runs when the Flow is collected.
   */
  public override fun observeCategories(): Flow<List<CategoryEntity>> {
    // Keeps only isActive = 1 rows, sorted by sortOrder and then nameAr. Categories that tie on
    // both keys come out in no guaranteed order.
    val _sql: String = "SELECT * FROM categories WHERE isActive = 1 ORDER BY sortOrder, nameAr"
    // false means the query is not wrapped in a transaction, and the array names the tables whose
    // changes trigger a re-query.
    return createFlow(__db, false, arrayOf("categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfColorArgb: Int = getColumnIndexOrThrow(_stmt, "colorArgb")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "iconKey")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfMenuBackground: Int = getColumnIndexOrThrow(_stmt, "menuBackground")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        // Each emission builds its own list, so collectors never see a list that is still being
        // filled.
        while (_stmt.step()) {
          val _item: CategoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNameAr: String
          // nameAr, iconKey, usage and menuBackground are read without null checks; only nameEn
          // may be NULL.
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpColorArgb: Long
          _tmpColorArgb = _stmt.getLong(_columnIndexOfColorArgb)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpIsActive: Boolean
          val _tmp: Int
          // The WHERE clause keeps only isActive = 1, so isActive is always true in this method's
          // results.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpIconKey: String
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpUsage: String
          _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          val _tmpMenuBackground: String
          _tmpMenuBackground = _stmt.getText(_columnIndexOfMenuBackground)
          // Nine arguments passed by position, in CategoryEntity constructor order.
          _item = CategoryEntity(_tmpId,_tmpNameAr,_tmpColorArgb,_tmpSortOrder,_tmpIsActive,_tmpIconKey,_tmpNameEn,_tmpUsage,_tmpMenuBackground)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of observeCategories, read once and outside a transaction.
   */
  public override suspend fun getCategories(): List<CategoryEntity> {
    // This SQL differs from observeCategories only in spacing, so both return the same rows in the
    // same order.
    val _sql: String = "SELECT * FROM categories WHERE isActive=1 ORDER BY sortOrder,nameAr"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfColorArgb: Int = getColumnIndexOrThrow(_stmt, "colorArgb")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "iconKey")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfMenuBackground: Int = getColumnIndexOrThrow(_stmt, "menuBackground")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        // The row mapping here matches observeCategories and allCategoriesIncludingInactive, so a
        // column change must be made in all three.
        while (_stmt.step()) {
          val _item: CategoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpColorArgb: Long
          _tmpColorArgb = _stmt.getLong(_columnIndexOfColorArgb)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpIconKey: String
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpUsage: String
          _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          val _tmpMenuBackground: String
          _tmpMenuBackground = _stmt.getText(_columnIndexOfMenuBackground)
          _item = CategoryEntity(_tmpId,_tmpNameAr,_tmpColorArgb,_tmpSortOrder,_tmpIsActive,_tmpIconKey,_tmpNameEn,_tmpUsage,_tmpMenuBackground)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of active, non-deleted products grouped by category order. It emits again after
   * any change to products or categories, because the sort reads category rows through subqueries.
   */
  public override fun observeProducts(): Flow<List<ProductEntity>> {
    // Sort keys, in order: the category's sortOrder, or 2147483647 (Int.MAX_VALUE) when categoryId
    // is NULL or names no existing category, which puts such products last; then the category's
    // nameAr; then categoryId; then the product's own sortOrder and nameAr; and finally id as the
    // last tie-breaker. Example: category B with sortOrder 0 and category A with sortOrder 1 give
    // B's products first, then A's, then uncategorized ones.
    val _sql: String = "\n        SELECT * FROM products\n        WHERE isActive = 1 AND isDeleted = 0\n        ORDER BY COALESCE((SELECT sortOrder FROM categories WHERE categories.id=products.categoryId),2147483647), (SELECT nameAr FROM categories WHERE categories.id=products.categoryId), categoryId, sortOrder, nameAr, id\n        "
    // categories is listed so that renaming or reordering a category re-sorts this list even when
    // no product row changed.
    return createFlow(__db, false, arrayOf("products","categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProductNumber: Int = getColumnIndexOrThrow(_stmt, "productNumber")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfPurchasePriceMinor: Int = getColumnIndexOrThrow(_stmt, "purchasePriceMinor")
        val _columnIndexOfSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "salePriceMinor")
        val _columnIndexOfAlternateSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "alternateSalePriceMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfIsTaxable: Int = getColumnIndexOrThrow(_stmt, "isTaxable")
        val _columnIndexOfTaxRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "taxRateBasisPoints")
        val _columnIndexOfPriceIncludesTax: Int = getColumnIndexOrThrow(_stmt, "priceIncludesTax")
        val _columnIndexOfReorderLevelMilli: Int = getColumnIndexOrThrow(_stmt, "reorderLevelMilli")
        val _columnIndexOfCurrentQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "currentQuantityMilli")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfUpdatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "updatedAtUtc")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<ProductEntity> = mutableListOf()
        // Each row is mapped field by field: nullable columns become null, and flag columns become
        // true for any non-zero value.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProductNumber: String
          _tmpProductNumber = _stmt.getText(_columnIndexOfProductNumber)
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpCategoryId: String?
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          }
          val _tmpPurchasePriceMinor: Long
          _tmpPurchasePriceMinor = _stmt.getLong(_columnIndexOfPurchasePriceMinor)
          val _tmpSalePriceMinor: Long
          _tmpSalePriceMinor = _stmt.getLong(_columnIndexOfSalePriceMinor)
          val _tmpAlternateSalePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfAlternateSalePriceMinor)) {
            _tmpAlternateSalePriceMinor = null
          } else {
            _tmpAlternateSalePriceMinor = _stmt.getLong(_columnIndexOfAlternateSalePriceMinor)
          }
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpIsTaxable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTaxable).toInt()
          _tmpIsTaxable = _tmp != 0
          val _tmpTaxRateBasisPoints: Int
          _tmpTaxRateBasisPoints = _stmt.getLong(_columnIndexOfTaxRateBasisPoints).toInt()
          val _tmpPriceIncludesTax: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPriceIncludesTax).toInt()
          _tmpPriceIncludesTax = _tmp_1 != 0
          val _tmpReorderLevelMilli: Long
          _tmpReorderLevelMilli = _stmt.getLong(_columnIndexOfReorderLevelMilli)
          val _tmpCurrentQuantityMilli: Long
          _tmpCurrentQuantityMilli = _stmt.getLong(_columnIndexOfCurrentQuantityMilli)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          // Because of the WHERE clause, isActive is always true and isDeleted always false in
          // this method's results.
          _tmpIsActive = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpUpdatedAtUtc: Long
          _tmpUpdatedAtUtc = _stmt.getLong(_columnIndexOfUpdatedAtUtc)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // Same positional constructor call as the other product readers.
          _item = ProductEntity(_tmpId,_tmpProductNumber,_tmpSku,_tmpBarcode,_tmpNameAr,_tmpNameEn,_tmpCategoryId,_tmpPurchasePriceMinor,_tmpSalePriceMinor,_tmpAlternateSalePriceMinor,_tmpCostMinor,_tmpIsTaxable,_tmpTaxRateBasisPoints,_tmpPriceIncludesTax,_tmpReorderLevelMilli,_tmpCurrentQuantityMilli,_tmpImageUri,_tmpNotes,_tmpIsActive,_tmpIsFavorite,_tmpIsDeleted,_tmpUpdatedAtUtc,_tmpOptionsJson,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like observeProducts, but inactive products are included. Only rows with isDeleted = 0 are
   * emitted, in the same category-based order.
   */
  public override fun observeAllProducts(): Flow<List<ProductEntity>> {
    // Uses the same ORDER BY as observeProducts, so products that appear in both lists keep the
    // same relative order.
    val _sql: String = "SELECT * FROM products WHERE isDeleted = 0 ORDER BY COALESCE((SELECT sortOrder FROM categories WHERE categories.id=products.categoryId),2147483647), (SELECT nameAr FROM categories WHERE categories.id=products.categoryId), categoryId, sortOrder, nameAr, id"
    // Re-queries on changes to either table, because the sort depends on category rows.
    return createFlow(__db, false, arrayOf("products","categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProductNumber: Int = getColumnIndexOrThrow(_stmt, "productNumber")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfPurchasePriceMinor: Int = getColumnIndexOrThrow(_stmt, "purchasePriceMinor")
        val _columnIndexOfSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "salePriceMinor")
        val _columnIndexOfAlternateSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "alternateSalePriceMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfIsTaxable: Int = getColumnIndexOrThrow(_stmt, "isTaxable")
        val _columnIndexOfTaxRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "taxRateBasisPoints")
        val _columnIndexOfPriceIncludesTax: Int = getColumnIndexOrThrow(_stmt, "priceIncludesTax")
        val _columnIndexOfReorderLevelMilli: Int = getColumnIndexOrThrow(_stmt, "reorderLevelMilli")
        val _columnIndexOfCurrentQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "currentQuantityMilli")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfUpdatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "updatedAtUtc")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<ProductEntity> = mutableListOf()
        // Each re-run reads the whole filtered table again; updates are not applied incrementally.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProductNumber: String
          _tmpProductNumber = _stmt.getText(_columnIndexOfProductNumber)
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpCategoryId: String?
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          }
          val _tmpPurchasePriceMinor: Long
          _tmpPurchasePriceMinor = _stmt.getLong(_columnIndexOfPurchasePriceMinor)
          val _tmpSalePriceMinor: Long
          _tmpSalePriceMinor = _stmt.getLong(_columnIndexOfSalePriceMinor)
          val _tmpAlternateSalePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfAlternateSalePriceMinor)) {
            _tmpAlternateSalePriceMinor = null
          } else {
            _tmpAlternateSalePriceMinor = _stmt.getLong(_columnIndexOfAlternateSalePriceMinor)
          }
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpIsTaxable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTaxable).toInt()
          _tmpIsTaxable = _tmp != 0
          val _tmpTaxRateBasisPoints: Int
          _tmpTaxRateBasisPoints = _stmt.getLong(_columnIndexOfTaxRateBasisPoints).toInt()
          val _tmpPriceIncludesTax: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPriceIncludesTax).toInt()
          _tmpPriceIncludesTax = _tmp_1 != 0
          val _tmpReorderLevelMilli: Long
          _tmpReorderLevelMilli = _stmt.getLong(_columnIndexOfReorderLevelMilli)
          val _tmpCurrentQuantityMilli: Long
          _tmpCurrentQuantityMilli = _stmt.getLong(_columnIndexOfCurrentQuantityMilli)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          // isActive may be true or false here, since this query does not filter on it.
          _tmpIsActive = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpUpdatedAtUtc: Long
          _tmpUpdatedAtUtc = _stmt.getLong(_columnIndexOfUpdatedAtUtc)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = ProductEntity(_tmpId,_tmpProductNumber,_tmpSku,_tmpBarcode,_tmpNameAr,_tmpNameEn,_tmpCategoryId,_tmpPurchasePriceMinor,_tmpSalePriceMinor,_tmpAlternateSalePriceMinor,_tmpCostMinor,_tmpIsTaxable,_tmpTaxRateBasisPoints,_tmpPriceIncludesTax,_tmpReorderLevelMilli,_tmpCurrentQuantityMilli,_tmpImageUri,_tmpNotes,_tmpIsActive,_tmpIsFavorite,_tmpIsDeleted,_tmpUpdatedAtUtc,_tmpOptionsJson,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the same rows, in the same order, as observeAllProducts, run outside a
   * transaction.
   */
  public override suspend fun getAllProducts(): List<ProductEntity> {
    // Identical SQL to observeAllProducts; change both together to keep the live and one-shot
    // lists in agreement.
    val _sql: String = "SELECT * FROM products WHERE isDeleted = 0 ORDER BY COALESCE((SELECT sortOrder FROM categories WHERE categories.id=products.categoryId),2147483647), (SELECT nameAr FROM categories WHERE categories.id=products.categoryId), categoryId, sortOrder, nameAr, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProductNumber: Int = getColumnIndexOrThrow(_stmt, "productNumber")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfPurchasePriceMinor: Int = getColumnIndexOrThrow(_stmt, "purchasePriceMinor")
        val _columnIndexOfSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "salePriceMinor")
        val _columnIndexOfAlternateSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "alternateSalePriceMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfIsTaxable: Int = getColumnIndexOrThrow(_stmt, "isTaxable")
        val _columnIndexOfTaxRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "taxRateBasisPoints")
        val _columnIndexOfPriceIncludesTax: Int = getColumnIndexOrThrow(_stmt, "priceIncludesTax")
        val _columnIndexOfReorderLevelMilli: Int = getColumnIndexOrThrow(_stmt, "reorderLevelMilli")
        val _columnIndexOfCurrentQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "currentQuantityMilli")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfUpdatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "updatedAtUtc")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<ProductEntity> = mutableListOf()
        // An empty table, or one where every row is deleted, gives an empty list rather than null.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProductNumber: String
          _tmpProductNumber = _stmt.getText(_columnIndexOfProductNumber)
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpCategoryId: String?
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          }
          val _tmpPurchasePriceMinor: Long
          _tmpPurchasePriceMinor = _stmt.getLong(_columnIndexOfPurchasePriceMinor)
          val _tmpSalePriceMinor: Long
          _tmpSalePriceMinor = _stmt.getLong(_columnIndexOfSalePriceMinor)
          val _tmpAlternateSalePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfAlternateSalePriceMinor)) {
            _tmpAlternateSalePriceMinor = null
          } else {
            _tmpAlternateSalePriceMinor = _stmt.getLong(_columnIndexOfAlternateSalePriceMinor)
          }
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpIsTaxable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTaxable).toInt()
          _tmpIsTaxable = _tmp != 0
          val _tmpTaxRateBasisPoints: Int
          _tmpTaxRateBasisPoints = _stmt.getLong(_columnIndexOfTaxRateBasisPoints).toInt()
          val _tmpPriceIncludesTax: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPriceIncludesTax).toInt()
          _tmpPriceIncludesTax = _tmp_1 != 0
          val _tmpReorderLevelMilli: Long
          _tmpReorderLevelMilli = _stmt.getLong(_columnIndexOfReorderLevelMilli)
          val _tmpCurrentQuantityMilli: Long
          _tmpCurrentQuantityMilli = _stmt.getLong(_columnIndexOfCurrentQuantityMilli)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpUpdatedAtUtc: Long
          _tmpUpdatedAtUtc = _stmt.getLong(_columnIndexOfUpdatedAtUtc)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = ProductEntity(_tmpId,_tmpProductNumber,_tmpSku,_tmpBarcode,_tmpNameAr,_tmpNameEn,_tmpCategoryId,_tmpPurchasePriceMinor,_tmpSalePriceMinor,_tmpAlternateSalePriceMinor,_tmpCostMinor,_tmpIsTaxable,_tmpTaxRateBasisPoints,_tmpPriceIncludesTax,_tmpReorderLevelMilli,_tmpCurrentQuantityMilli,_tmpImageUri,_tmpNotes,_tmpIsActive,_tmpIsFavorite,_tmpIsDeleted,_tmpUpdatedAtUtc,_tmpOptionsJson,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of every product row, including deleted and inactive ones, in the
   * category-based order. It re-emits on changes to products or categories.
   */
  public override fun observeCatalogWithArchived(): Flow<List<ProductEntity>> {
    // There is no WHERE clause; apart from spacing, the ORDER BY matches the other product lists.
    val _sql: String = "SELECT * FROM products ORDER BY COALESCE((SELECT sortOrder FROM categories WHERE categories.id=products.categoryId),2147483647), (SELECT nameAr FROM categories WHERE categories.id=products.categoryId), categoryId,sortOrder,nameAr,id"
    return createFlow(__db, false, arrayOf("products","categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProductNumber: Int = getColumnIndexOrThrow(_stmt, "productNumber")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfPurchasePriceMinor: Int = getColumnIndexOrThrow(_stmt, "purchasePriceMinor")
        val _columnIndexOfSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "salePriceMinor")
        val _columnIndexOfAlternateSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "alternateSalePriceMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfIsTaxable: Int = getColumnIndexOrThrow(_stmt, "isTaxable")
        val _columnIndexOfTaxRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "taxRateBasisPoints")
        val _columnIndexOfPriceIncludesTax: Int = getColumnIndexOrThrow(_stmt, "priceIncludesTax")
        val _columnIndexOfReorderLevelMilli: Int = getColumnIndexOrThrow(_stmt, "reorderLevelMilli")
        val _columnIndexOfCurrentQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "currentQuantityMilli")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfUpdatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "updatedAtUtc")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<ProductEntity> = mutableListOf()
        // Both flags are passed through as stored, so callers filter archived rows themselves if
        // needed.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProductNumber: String
          _tmpProductNumber = _stmt.getText(_columnIndexOfProductNumber)
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpCategoryId: String?
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          }
          val _tmpPurchasePriceMinor: Long
          _tmpPurchasePriceMinor = _stmt.getLong(_columnIndexOfPurchasePriceMinor)
          val _tmpSalePriceMinor: Long
          _tmpSalePriceMinor = _stmt.getLong(_columnIndexOfSalePriceMinor)
          val _tmpAlternateSalePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfAlternateSalePriceMinor)) {
            _tmpAlternateSalePriceMinor = null
          } else {
            _tmpAlternateSalePriceMinor = _stmt.getLong(_columnIndexOfAlternateSalePriceMinor)
          }
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpIsTaxable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTaxable).toInt()
          _tmpIsTaxable = _tmp != 0
          val _tmpTaxRateBasisPoints: Int
          _tmpTaxRateBasisPoints = _stmt.getLong(_columnIndexOfTaxRateBasisPoints).toInt()
          val _tmpPriceIncludesTax: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPriceIncludesTax).toInt()
          _tmpPriceIncludesTax = _tmp_1 != 0
          val _tmpReorderLevelMilli: Long
          _tmpReorderLevelMilli = _stmt.getLong(_columnIndexOfReorderLevelMilli)
          val _tmpCurrentQuantityMilli: Long
          _tmpCurrentQuantityMilli = _stmt.getLong(_columnIndexOfCurrentQuantityMilli)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpUpdatedAtUtc: Long
          _tmpUpdatedAtUtc = _stmt.getLong(_columnIndexOfUpdatedAtUtc)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = ProductEntity(_tmpId,_tmpProductNumber,_tmpSku,_tmpBarcode,_tmpNameAr,_tmpNameEn,_tmpCategoryId,_tmpPurchasePriceMinor,_tmpSalePriceMinor,_tmpAlternateSalePriceMinor,_tmpCostMinor,_tmpIsTaxable,_tmpTaxRateBasisPoints,_tmpPriceIncludesTax,_tmpReorderLevelMilli,_tmpCurrentQuantityMilli,_tmpImageUri,_tmpNotes,_tmpIsActive,_tmpIsFavorite,_tmpIsDeleted,_tmpUpdatedAtUtc,_tmpOptionsJson,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a product by id regardless of its isActive or isDeleted flags, and returns null when
   * no row matches.
   */
  public override suspend fun findProduct(id: String): ProductEntity? {
    // LIMIT 1 makes the query stop after the first row; a single step below reads at most that one
    // row.
    val _sql: String = "SELECT * FROM products WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as text at index 1; a non-existent id simply yields no row.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProductNumber: Int = getColumnIndexOrThrow(_stmt, "productNumber")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfPurchasePriceMinor: Int = getColumnIndexOrThrow(_stmt, "purchasePriceMinor")
        val _columnIndexOfSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "salePriceMinor")
        val _columnIndexOfAlternateSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "alternateSalePriceMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfIsTaxable: Int = getColumnIndexOrThrow(_stmt, "isTaxable")
        val _columnIndexOfTaxRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "taxRateBasisPoints")
        val _columnIndexOfPriceIncludesTax: Int = getColumnIndexOrThrow(_stmt, "priceIncludesTax")
        val _columnIndexOfReorderLevelMilli: Int = getColumnIndexOrThrow(_stmt, "reorderLevelMilli")
        val _columnIndexOfCurrentQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "currentQuantityMilli")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfUpdatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "updatedAtUtc")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        // A single step is used instead of a loop: true means a row was found and is mapped, and
        // false leaves the result null.
        val _result: ProductEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProductNumber: String
          _tmpProductNumber = _stmt.getText(_columnIndexOfProductNumber)
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpCategoryId: String?
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          }
          val _tmpPurchasePriceMinor: Long
          _tmpPurchasePriceMinor = _stmt.getLong(_columnIndexOfPurchasePriceMinor)
          val _tmpSalePriceMinor: Long
          _tmpSalePriceMinor = _stmt.getLong(_columnIndexOfSalePriceMinor)
          val _tmpAlternateSalePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfAlternateSalePriceMinor)) {
            _tmpAlternateSalePriceMinor = null
          } else {
            _tmpAlternateSalePriceMinor = _stmt.getLong(_columnIndexOfAlternateSalePriceMinor)
          }
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpIsTaxable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTaxable).toInt()
          _tmpIsTaxable = _tmp != 0
          val _tmpTaxRateBasisPoints: Int
          _tmpTaxRateBasisPoints = _stmt.getLong(_columnIndexOfTaxRateBasisPoints).toInt()
          val _tmpPriceIncludesTax: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPriceIncludesTax).toInt()
          _tmpPriceIncludesTax = _tmp_1 != 0
          val _tmpReorderLevelMilli: Long
          _tmpReorderLevelMilli = _stmt.getLong(_columnIndexOfReorderLevelMilli)
          val _tmpCurrentQuantityMilli: Long
          _tmpCurrentQuantityMilli = _stmt.getLong(_columnIndexOfCurrentQuantityMilli)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpUpdatedAtUtc: Long
          _tmpUpdatedAtUtc = _stmt.getLong(_columnIndexOfUpdatedAtUtc)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // Only this branch builds an entity; for an unknown id the else branch below returns
          // null.
          _result = ProductEntity(_tmpId,_tmpProductNumber,_tmpSku,_tmpBarcode,_tmpNameAr,_tmpNameEn,_tmpCategoryId,_tmpPurchasePriceMinor,_tmpSalePriceMinor,_tmpAlternateSalePriceMinor,_tmpCostMinor,_tmpIsTaxable,_tmpTaxRateBasisPoints,_tmpPriceIncludesTax,_tmpReorderLevelMilli,_tmpCurrentQuantityMilli,_tmpImageUri,_tmpNotes,_tmpIsActive,_tmpIsFavorite,_tmpIsDeleted,_tmpUpdatedAtUtc,_tmpOptionsJson,_tmpSortOrder)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every category row, active or not. The query has no ORDER BY, so the order is not
   * guaranteed.
   */
  public override suspend fun allCategoriesIncludingInactive(): List<CategoryEntity> {
    // No filter and no ordering; callers that need a stable order must sort the list.
    val _sql: String = "SELECT * FROM categories"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfColorArgb: Int = getColumnIndexOrThrow(_stmt, "colorArgb")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "iconKey")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfMenuBackground: Int = getColumnIndexOrThrow(_stmt, "menuBackground")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        // The mapping matches getCategories and observeCategories; only the filter and ordering
        // differ.
        while (_stmt.step()) {
          val _item: CategoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpColorArgb: Long
          _tmpColorArgb = _stmt.getLong(_columnIndexOfColorArgb)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          // Inactive categories appear here with isActive false, because nothing filters them out.
          _tmpIsActive = _tmp != 0
          val _tmpIconKey: String
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpUsage: String
          _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          val _tmpMenuBackground: String
          _tmpMenuBackground = _stmt.getText(_columnIndexOfMenuBackground)
          _item = CategoryEntity(_tmpId,_tmpNameAr,_tmpColorArgb,_tmpSortOrder,_tmpIsActive,_tmpIconKey,_tmpNameEn,_tmpUsage,_tmpMenuBackground)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every product row, including deleted and inactive ones, with no ordering.
   */
  public override suspend fun allProductsIncludingDeleted(): List<ProductEntity> {
    // A plain SELECT * with no WHERE or ORDER BY clause.
    val _sql: String = "SELECT * FROM products"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProductNumber: Int = getColumnIndexOrThrow(_stmt, "productNumber")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfPurchasePriceMinor: Int = getColumnIndexOrThrow(_stmt, "purchasePriceMinor")
        val _columnIndexOfSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "salePriceMinor")
        val _columnIndexOfAlternateSalePriceMinor: Int = getColumnIndexOrThrow(_stmt, "alternateSalePriceMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfIsTaxable: Int = getColumnIndexOrThrow(_stmt, "isTaxable")
        val _columnIndexOfTaxRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "taxRateBasisPoints")
        val _columnIndexOfPriceIncludesTax: Int = getColumnIndexOrThrow(_stmt, "priceIncludesTax")
        val _columnIndexOfReorderLevelMilli: Int = getColumnIndexOrThrow(_stmt, "reorderLevelMilli")
        val _columnIndexOfCurrentQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "currentQuantityMilli")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfUpdatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "updatedAtUtc")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<ProductEntity> = mutableListOf()
        // Same field-by-field mapping as the other product readers.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProductNumber: String
          _tmpProductNumber = _stmt.getText(_columnIndexOfProductNumber)
          val _tmpSku: String?
          if (_stmt.isNull(_columnIndexOfSku)) {
            _tmpSku = null
          } else {
            _tmpSku = _stmt.getText(_columnIndexOfSku)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpCategoryId: String?
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          }
          val _tmpPurchasePriceMinor: Long
          _tmpPurchasePriceMinor = _stmt.getLong(_columnIndexOfPurchasePriceMinor)
          val _tmpSalePriceMinor: Long
          _tmpSalePriceMinor = _stmt.getLong(_columnIndexOfSalePriceMinor)
          val _tmpAlternateSalePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfAlternateSalePriceMinor)) {
            _tmpAlternateSalePriceMinor = null
          } else {
            _tmpAlternateSalePriceMinor = _stmt.getLong(_columnIndexOfAlternateSalePriceMinor)
          }
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpIsTaxable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTaxable).toInt()
          _tmpIsTaxable = _tmp != 0
          val _tmpTaxRateBasisPoints: Int
          _tmpTaxRateBasisPoints = _stmt.getLong(_columnIndexOfTaxRateBasisPoints).toInt()
          val _tmpPriceIncludesTax: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPriceIncludesTax).toInt()
          _tmpPriceIncludesTax = _tmp_1 != 0
          val _tmpReorderLevelMilli: Long
          _tmpReorderLevelMilli = _stmt.getLong(_columnIndexOfReorderLevelMilli)
          val _tmpCurrentQuantityMilli: Long
          _tmpCurrentQuantityMilli = _stmt.getLong(_columnIndexOfCurrentQuantityMilli)
          val _tmpImageUri: String?
          if (_stmt.isNull(_columnIndexOfImageUri)) {
            _tmpImageUri = null
          } else {
            _tmpImageUri = _stmt.getText(_columnIndexOfImageUri)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          // Deleted rows come back with isDeleted true; this method does not drop them.
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpUpdatedAtUtc: Long
          _tmpUpdatedAtUtc = _stmt.getLong(_columnIndexOfUpdatedAtUtc)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = ProductEntity(_tmpId,_tmpProductNumber,_tmpSku,_tmpBarcode,_tmpNameAr,_tmpNameEn,_tmpCategoryId,_tmpPurchasePriceMinor,_tmpSalePriceMinor,_tmpAlternateSalePriceMinor,_tmpCostMinor,_tmpIsTaxable,_tmpTaxRateBasisPoints,_tmpPriceIncludesTax,_tmpReorderLevelMilli,_tmpCurrentQuantityMilli,_tmpImageUri,_tmpNotes,_tmpIsActive,_tmpIsFavorite,_tmpIsDeleted,_tmpUpdatedAtUtc,_tmpOptionsJson,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every product row, including deleted and inactive ones.
   */
  public override suspend fun productCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM products"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) returns one row even for an empty table, holding 0 in that case.
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the single COUNT(*) value, narrowed from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one category row by id in its own write transaction; an unknown id deletes nothing.
   * This statement touches only the categories table. Any product still holding this categoryId
   * then finds no category in the ordering subquery and sorts last.
   */
  public override suspend fun deleteCategory(id: String) {
    val _sql: String = "DELETE FROM categories WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as text at index 1, the only placeholder.
        _stmt.bindText(_argIndex, id)
        // step() runs the DELETE; its result is ignored because the statement returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the print_routes rows that point at a category id. It runs in its own transaction, so
   * calling it with deleteCategory produces two separate commits, not one atomic change.
   */
  public override suspend fun deleteCategoryRoutes(id: String) {
    // 'CATEGORY' is a literal in the SQL, so only routes whose targetType is exactly that text are
    // removed. Routes of other target types with the same targetId stay.
    val _sql: String = "DELETE FROM print_routes WHERE targetType='CATEGORY' AND targetId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // When no route matches, zero rows are deleted and no error is raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same tax settings to every product row at once, in a single write transaction.
   */
  public override suspend fun applyTaxToProducts(
    enabled: Boolean,
    rateBasisPoints: Int,
    pricesIncludeTax: Boolean,
    updatedAt: Long,
  ): Unit {
    // There is no WHERE clause, so deleted and inactive products are updated too, and every row
    // gets the same updatedAtUtc value.
    val _sql: String = "UPDATE products SET isTaxable = ?, taxRateBasisPoints = ?, priceIncludesTax = ?, updatedAtUtc = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // enabled is bound as 1 or 0, the same encoding the adapters use for isTaxable.
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // Each of the four placeholders gets its own index, in SQL order: isTaxable,
        // taxRateBasisPoints, priceIncludesTax, updatedAtUtc.
        _argIndex = 2
        // The rate is stored exactly as passed, with no scaling. For example, 1500 becomes 1500 in
        // every row.
        _stmt.bindLong(_argIndex, rateBasisPoints.toLong())
        _argIndex = 3
        // pricesIncludeTax is encoded as 1 or 0 for the priceIncludesTax column.
        val _tmp_1: Int = if (pricesIncludeTax) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 4
        // The caller supplies the timestamp; this method reads no clock.
        _stmt.bindLong(_argIndex, updatedAt)
        // A single step runs the UPDATE over every row of the table.
        _stmt.step()
      } finally {
        // close runs after success or failure; the surrounding transaction commits only if no
        // exception escapes the block.
        _stmt.close()
      }
    }
  }

  /**
   * Companion object, callable without a DAO instance.
   */
  public companion object {
    /**
     * Returns an empty list because every ProductEntity and CategoryEntity field maps directly to
     * SQLite text, integer or NULL, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
