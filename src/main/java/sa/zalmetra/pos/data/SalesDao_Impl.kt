package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass
import sa.zalmetra.pos.domain.ProductSalesRow
import sa.zalmetra.pos.fiscal.ShiftSettlementTotal
import sa.zalmetra.pos.reporting.SalesReportLine

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SalesDao_Impl(
  __db: RoomDatabase,
) : SalesDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSalesInvoiceEntity: EntityInsertAdapter<SalesInvoiceEntity>

  private val __insertAdapterOfSalesInvoiceLineEntity: EntityInsertAdapter<SalesInvoiceLineEntity>

  private val __insertAdapterOfSalesPaymentEntity: EntityInsertAdapter<SalesPaymentEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSalesInvoiceEntity = object : EntityInsertAdapter<SalesInvoiceEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sales_invoices` (`id`,`invoiceNumber`,`invoiceDateUtc`,`customerId`,`customerName`,`shiftId`,`status`,`orderType`,`diningLabel`,`sourceOrderId`,`subtotalMinor`,`discountTotalMinor`,`taxTotalMinor`,`grandTotalMinor`,`paidTotalMinor`,`dueTotalMinor`,`loyaltyEarnedMinor`,`loyaltyEarnedPoints`,`loyaltyRedeemedPoints`,`shiftOrderNumber`,`loyaltyProgressJson`,`loyaltyRedeemedMinor`,`refundedAtUtc`,`refundedShiftId`,`notes`,`createdByUserId`,`fiscalMode`,`serviceLabel`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SalesInvoiceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.invoiceNumber)
        statement.bindLong(3, entity.invoiceDateUtc)
        val _tmpCustomerId: String? = entity.customerId
        if (_tmpCustomerId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCustomerId)
        }
        val _tmpCustomerName: String? = entity.customerName
        if (_tmpCustomerName == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCustomerName)
        }
        val _tmpShiftId: String? = entity.shiftId
        if (_tmpShiftId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpShiftId)
        }
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.orderType)
        statement.bindText(9, entity.diningLabel)
        val _tmpSourceOrderId: String? = entity.sourceOrderId
        if (_tmpSourceOrderId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSourceOrderId)
        }
        statement.bindLong(11, entity.subtotalMinor)
        statement.bindLong(12, entity.discountTotalMinor)
        statement.bindLong(13, entity.taxTotalMinor)
        statement.bindLong(14, entity.grandTotalMinor)
        statement.bindLong(15, entity.paidTotalMinor)
        statement.bindLong(16, entity.dueTotalMinor)
        statement.bindLong(17, entity.loyaltyEarnedMinor)
        statement.bindLong(18, entity.loyaltyEarnedPoints)
        statement.bindLong(19, entity.loyaltyRedeemedPoints)
        statement.bindLong(20, entity.shiftOrderNumber)
        statement.bindText(21, entity.loyaltyProgressJson)
        statement.bindLong(22, entity.loyaltyRedeemedMinor)
        val _tmpRefundedAtUtc: Long? = entity.refundedAtUtc
        if (_tmpRefundedAtUtc == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpRefundedAtUtc)
        }
        val _tmpRefundedShiftId: String? = entity.refundedShiftId
        if (_tmpRefundedShiftId == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpRefundedShiftId)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpNotes)
        }
        statement.bindText(26, entity.createdByUserId)
        statement.bindText(27, entity.fiscalMode)
        statement.bindText(28, entity.serviceLabel)
      }
    }
    this.__insertAdapterOfSalesInvoiceLineEntity = object : EntityInsertAdapter<SalesInvoiceLineEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sales_invoice_lines` (`id`,`invoiceId`,`productId`,`productName`,`quantityMilli`,`unitPriceMinor`,`unitCostMinor`,`discountMinor`,`taxRateBasisPoints`,`taxMinor`,`lineTotalMinor`,`notes`,`promotionName`,`basePriceMinor`,`selectedOptionsJson`,`productNameEn`,`stockUnitCostMinor`,`fiscalLineId`,`totalCostMinor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SalesInvoiceLineEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.invoiceId)
        statement.bindText(3, entity.productId)
        statement.bindText(4, entity.productName)
        statement.bindLong(5, entity.quantityMilli)
        statement.bindLong(6, entity.unitPriceMinor)
        statement.bindLong(7, entity.unitCostMinor)
        statement.bindLong(8, entity.discountMinor)
        statement.bindLong(9, entity.taxRateBasisPoints.toLong())
        statement.bindLong(10, entity.taxMinor)
        statement.bindLong(11, entity.lineTotalMinor)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpNotes)
        }
        val _tmpPromotionName: String? = entity.promotionName
        if (_tmpPromotionName == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpPromotionName)
        }
        val _tmpBasePriceMinor: Long? = entity.basePriceMinor
        if (_tmpBasePriceMinor == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpBasePriceMinor)
        }
        statement.bindText(15, entity.selectedOptionsJson)
        statement.bindText(16, entity.productNameEn)
        val _tmpStockUnitCostMinor: Long? = entity.stockUnitCostMinor
        if (_tmpStockUnitCostMinor == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpStockUnitCostMinor)
        }
        val _tmpFiscalLineId: String? = entity.fiscalLineId
        if (_tmpFiscalLineId == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpFiscalLineId)
        }
        val _tmpTotalCostMinor: Long? = entity.totalCostMinor
        if (_tmpTotalCostMinor == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpTotalCostMinor)
        }
      }
    }
    this.__insertAdapterOfSalesPaymentEntity = object : EntityInsertAdapter<SalesPaymentEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sales_payments` (`id`,`invoiceId`,`method`,`amountMinor`,`reference`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SalesPaymentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.invoiceId)
        statement.bindText(3, entity.method)
        statement.bindLong(4, entity.amountMinor)
        val _tmpReference: String? = entity.reference
        if (_tmpReference == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpReference)
        }
      }
    }
  }

  public override suspend fun insertInvoice(invoice: SalesInvoiceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSalesInvoiceEntity.insert(_connection, invoice)
  }

  public override suspend fun insertLines(lines: List<SalesInvoiceLineEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSalesInvoiceLineEntity.insert(_connection, lines)
  }

  public override suspend fun insertPayments(payments: List<SalesPaymentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSalesPaymentEntity.insert(_connection, payments)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun getInvoicesBetween(fromUtc: Long, toUtc: Long):
      List<SalesInvoiceEntity> = performInTransactionSuspending(__db) {
    super@SalesDao_Impl.getInvoicesBetween(fromUtc, toUtc)
  }

  public override fun observeProductSales(): Flow<List<ProductSalesRow>> {
    val _sql: String = "SELECT invoiceId,productId,MAX(productName) AS productName,SUM(quantityMilli) AS quantityMilli,SUM(revenueMinor) AS revenueMinor FROM (SELECT l.invoiceId,l.productId,l.productName,l.quantityMilli,l.lineTotalMinor AS revenueMinor FROM sales_invoice_lines l JOIN sales_invoices i ON i.id=l.invoiceId WHERE i.status='COMPLETED' UNION ALL SELECT r.invoiceId,l.productId,l.nameAr AS productName,-l.quantityMilli AS quantityMilli,-l.grossMinor AS revenueMinor FROM sales_return_lines l JOIN sales_returns r ON r.id=l.returnId) GROUP BY invoiceId,productId"
    return createFlow(__db, false, arrayOf("sales_invoice_lines", "sales_invoices",
        "sales_return_lines", "sales_returns")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ProductSalesRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductSalesRow
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(0)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(1)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(2)
          val _tmpQuantityMilli: Long
          _tmpQuantityMilli = _stmt.getLong(3)
          val _tmpRevenueMinor: Long
          _tmpRevenueMinor = _stmt.getLong(4)
          _item = ProductSalesRow(_tmpInvoiceId,_tmpProductId,_tmpProductName,_tmpQuantityMilli,_tmpRevenueMinor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeGrossProfitMinor(): Flow<Long> {
    val _sql: String = "SELECT COALESCE((SELECT SUM(l.lineTotalMinor-l.taxMinor) FROM sales_invoice_lines l JOIN sales_invoices i ON i.id=l.invoiceId WHERE i.status='COMPLETED'),0)-COALESCE((SELECT SUM(COALESCE((SELECT SUM(f.costMinor) FROM fiscal_lines f WHERE f.documentId=i.id),(SELECT SUM(COALESCE(l.totalCostMinor,l.unitCostMinor*l.quantityMilli/1000)) FROM sales_invoice_lines l WHERE l.invoiceId=i.id),0)) FROM sales_invoices i WHERE i.status='COMPLETED'),0)-COALESCE((SELECT SUM(grossMinor-taxMinor-costMinor) FROM sales_returns),0)"
    return createFlow(__db, false, arrayOf("sales_invoice_lines", "sales_invoices",
        "fiscal_lines", "sales_returns")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSalesReportLines(ids: List<String>): List<SalesReportLine> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT invoiceId,productId,MAX(productName) AS productName,SUM(quantityMilli) AS quantityMilli,SUM(revenueMinor) AS revenueMinor,SUM(costMinor) AS costMinor FROM (SELECT l.invoiceId,l.productId,MAX(l.productName) AS productName,SUM(l.quantityMilli) AS quantityMilli,SUM(l.lineTotalMinor) AS revenueMinor,COALESCE((SELECT SUM(f.costMinor) FROM fiscal_lines f WHERE f.documentId=l.invoiceId AND f.productId=l.productId),SUM(COALESCE(l.totalCostMinor,l.unitCostMinor*l.quantityMilli/1000))) AS costMinor FROM sales_invoice_lines l WHERE l.invoiceId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") GROUP BY l.invoiceId,l.productId UNION ALL SELECT returnId AS invoiceId,productId,nameAr AS productName,quantityMilli,grossMinor AS revenueMinor,costMinor FROM sales_return_lines WHERE returnId IN (")
    val _inputSize_1: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")) GROUP BY invoiceId,productId")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 1 + _inputSize
        for (_item_1: String in ids) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        val _result: MutableList<SalesReportLine> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: SalesReportLine
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(0)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(1)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(2)
          val _tmpQuantityMilli: Long
          _tmpQuantityMilli = _stmt.getLong(3)
          val _tmpRevenueMinor: Long
          _tmpRevenueMinor = _stmt.getLong(4)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(5)
          _item_2 = SalesReportLine(_tmpInvoiceId,_tmpProductId,_tmpProductName,_tmpQuantityMilli,_tmpRevenueMinor,_tmpCostMinor)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRecentInvoices(limit: Int): Flow<List<SalesInvoiceEntity>> {
    val _sql: String = "SELECT * FROM sales_invoices ORDER BY invoiceDateUtc DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("sales_invoices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
        val _columnIndexOfInvoiceDateUtc: Int = getColumnIndexOrThrow(_stmt, "invoiceDateUtc")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOrderType: Int = getColumnIndexOrThrow(_stmt, "orderType")
        val _columnIndexOfDiningLabel: Int = getColumnIndexOrThrow(_stmt, "diningLabel")
        val _columnIndexOfSourceOrderId: Int = getColumnIndexOrThrow(_stmt, "sourceOrderId")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
        val _columnIndexOfDiscountTotalMinor: Int = getColumnIndexOrThrow(_stmt, "discountTotalMinor")
        val _columnIndexOfTaxTotalMinor: Int = getColumnIndexOrThrow(_stmt, "taxTotalMinor")
        val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grandTotalMinor")
        val _columnIndexOfPaidTotalMinor: Int = getColumnIndexOrThrow(_stmt, "paidTotalMinor")
        val _columnIndexOfDueTotalMinor: Int = getColumnIndexOrThrow(_stmt, "dueTotalMinor")
        val _columnIndexOfLoyaltyEarnedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedMinor")
        val _columnIndexOfLoyaltyEarnedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedPoints")
        val _columnIndexOfLoyaltyRedeemedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedPoints")
        val _columnIndexOfShiftOrderNumber: Int = getColumnIndexOrThrow(_stmt, "shiftOrderNumber")
        val _columnIndexOfLoyaltyProgressJson: Int = getColumnIndexOrThrow(_stmt, "loyaltyProgressJson")
        val _columnIndexOfLoyaltyRedeemedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedMinor")
        val _columnIndexOfRefundedAtUtc: Int = getColumnIndexOrThrow(_stmt, "refundedAtUtc")
        val _columnIndexOfRefundedShiftId: Int = getColumnIndexOrThrow(_stmt, "refundedShiftId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
        val _columnIndexOfFiscalMode: Int = getColumnIndexOrThrow(_stmt, "fiscalMode")
        val _columnIndexOfServiceLabel: Int = getColumnIndexOrThrow(_stmt, "serviceLabel")
        val _result: MutableList<SalesInvoiceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesInvoiceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpInvoiceNumber: String
          _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
          val _tmpInvoiceDateUtc: Long
          _tmpInvoiceDateUtc = _stmt.getLong(_columnIndexOfInvoiceDateUtc)
          val _tmpCustomerId: String?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          }
          val _tmpCustomerName: String?
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
          }
          val _tmpShiftId: String?
          if (_stmt.isNull(_columnIndexOfShiftId)) {
            _tmpShiftId = null
          } else {
            _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOrderType: String
          _tmpOrderType = _stmt.getText(_columnIndexOfOrderType)
          val _tmpDiningLabel: String
          _tmpDiningLabel = _stmt.getText(_columnIndexOfDiningLabel)
          val _tmpSourceOrderId: String?
          if (_stmt.isNull(_columnIndexOfSourceOrderId)) {
            _tmpSourceOrderId = null
          } else {
            _tmpSourceOrderId = _stmt.getText(_columnIndexOfSourceOrderId)
          }
          val _tmpSubtotalMinor: Long
          _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          val _tmpDiscountTotalMinor: Long
          _tmpDiscountTotalMinor = _stmt.getLong(_columnIndexOfDiscountTotalMinor)
          val _tmpTaxTotalMinor: Long
          _tmpTaxTotalMinor = _stmt.getLong(_columnIndexOfTaxTotalMinor)
          val _tmpGrandTotalMinor: Long
          _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
          val _tmpPaidTotalMinor: Long
          _tmpPaidTotalMinor = _stmt.getLong(_columnIndexOfPaidTotalMinor)
          val _tmpDueTotalMinor: Long
          _tmpDueTotalMinor = _stmt.getLong(_columnIndexOfDueTotalMinor)
          val _tmpLoyaltyEarnedMinor: Long
          _tmpLoyaltyEarnedMinor = _stmt.getLong(_columnIndexOfLoyaltyEarnedMinor)
          val _tmpLoyaltyEarnedPoints: Long
          _tmpLoyaltyEarnedPoints = _stmt.getLong(_columnIndexOfLoyaltyEarnedPoints)
          val _tmpLoyaltyRedeemedPoints: Long
          _tmpLoyaltyRedeemedPoints = _stmt.getLong(_columnIndexOfLoyaltyRedeemedPoints)
          val _tmpShiftOrderNumber: Long
          _tmpShiftOrderNumber = _stmt.getLong(_columnIndexOfShiftOrderNumber)
          val _tmpLoyaltyProgressJson: String
          _tmpLoyaltyProgressJson = _stmt.getText(_columnIndexOfLoyaltyProgressJson)
          val _tmpLoyaltyRedeemedMinor: Long
          _tmpLoyaltyRedeemedMinor = _stmt.getLong(_columnIndexOfLoyaltyRedeemedMinor)
          val _tmpRefundedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfRefundedAtUtc)) {
            _tmpRefundedAtUtc = null
          } else {
            _tmpRefundedAtUtc = _stmt.getLong(_columnIndexOfRefundedAtUtc)
          }
          val _tmpRefundedShiftId: String?
          if (_stmt.isNull(_columnIndexOfRefundedShiftId)) {
            _tmpRefundedShiftId = null
          } else {
            _tmpRefundedShiftId = _stmt.getText(_columnIndexOfRefundedShiftId)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedByUserId: String
          _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
          val _tmpFiscalMode: String
          _tmpFiscalMode = _stmt.getText(_columnIndexOfFiscalMode)
          val _tmpServiceLabel: String
          _tmpServiceLabel = _stmt.getText(_columnIndexOfServiceLabel)
          _item = SalesInvoiceEntity(_tmpId,_tmpInvoiceNumber,_tmpInvoiceDateUtc,_tmpCustomerId,_tmpCustomerName,_tmpShiftId,_tmpStatus,_tmpOrderType,_tmpDiningLabel,_tmpSourceOrderId,_tmpSubtotalMinor,_tmpDiscountTotalMinor,_tmpTaxTotalMinor,_tmpGrandTotalMinor,_tmpPaidTotalMinor,_tmpDueTotalMinor,_tmpLoyaltyEarnedMinor,_tmpLoyaltyEarnedPoints,_tmpLoyaltyRedeemedPoints,_tmpShiftOrderNumber,_tmpLoyaltyProgressJson,_tmpLoyaltyRedeemedMinor,_tmpRefundedAtUtc,_tmpRefundedShiftId,_tmpNotes,_tmpCreatedByUserId,_tmpFiscalMode,_tmpServiceLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getInvoicesBetweenRaw(fromUtc: Long, toUtc: Long):
      List<SalesInvoiceEntity> {
    val _sql: String = "SELECT * FROM sales_invoices WHERE invoiceDateUtc BETWEEN ? AND ? OR refundedAtUtc BETWEEN ? AND ? ORDER BY invoiceDateUtc"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromUtc)
        _argIndex = 2
        _stmt.bindLong(_argIndex, toUtc)
        _argIndex = 3
        _stmt.bindLong(_argIndex, fromUtc)
        _argIndex = 4
        _stmt.bindLong(_argIndex, toUtc)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
        val _columnIndexOfInvoiceDateUtc: Int = getColumnIndexOrThrow(_stmt, "invoiceDateUtc")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOrderType: Int = getColumnIndexOrThrow(_stmt, "orderType")
        val _columnIndexOfDiningLabel: Int = getColumnIndexOrThrow(_stmt, "diningLabel")
        val _columnIndexOfSourceOrderId: Int = getColumnIndexOrThrow(_stmt, "sourceOrderId")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
        val _columnIndexOfDiscountTotalMinor: Int = getColumnIndexOrThrow(_stmt, "discountTotalMinor")
        val _columnIndexOfTaxTotalMinor: Int = getColumnIndexOrThrow(_stmt, "taxTotalMinor")
        val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grandTotalMinor")
        val _columnIndexOfPaidTotalMinor: Int = getColumnIndexOrThrow(_stmt, "paidTotalMinor")
        val _columnIndexOfDueTotalMinor: Int = getColumnIndexOrThrow(_stmt, "dueTotalMinor")
        val _columnIndexOfLoyaltyEarnedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedMinor")
        val _columnIndexOfLoyaltyEarnedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedPoints")
        val _columnIndexOfLoyaltyRedeemedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedPoints")
        val _columnIndexOfShiftOrderNumber: Int = getColumnIndexOrThrow(_stmt, "shiftOrderNumber")
        val _columnIndexOfLoyaltyProgressJson: Int = getColumnIndexOrThrow(_stmt, "loyaltyProgressJson")
        val _columnIndexOfLoyaltyRedeemedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedMinor")
        val _columnIndexOfRefundedAtUtc: Int = getColumnIndexOrThrow(_stmt, "refundedAtUtc")
        val _columnIndexOfRefundedShiftId: Int = getColumnIndexOrThrow(_stmt, "refundedShiftId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
        val _columnIndexOfFiscalMode: Int = getColumnIndexOrThrow(_stmt, "fiscalMode")
        val _columnIndexOfServiceLabel: Int = getColumnIndexOrThrow(_stmt, "serviceLabel")
        val _result: MutableList<SalesInvoiceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesInvoiceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpInvoiceNumber: String
          _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
          val _tmpInvoiceDateUtc: Long
          _tmpInvoiceDateUtc = _stmt.getLong(_columnIndexOfInvoiceDateUtc)
          val _tmpCustomerId: String?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          }
          val _tmpCustomerName: String?
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
          }
          val _tmpShiftId: String?
          if (_stmt.isNull(_columnIndexOfShiftId)) {
            _tmpShiftId = null
          } else {
            _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOrderType: String
          _tmpOrderType = _stmt.getText(_columnIndexOfOrderType)
          val _tmpDiningLabel: String
          _tmpDiningLabel = _stmt.getText(_columnIndexOfDiningLabel)
          val _tmpSourceOrderId: String?
          if (_stmt.isNull(_columnIndexOfSourceOrderId)) {
            _tmpSourceOrderId = null
          } else {
            _tmpSourceOrderId = _stmt.getText(_columnIndexOfSourceOrderId)
          }
          val _tmpSubtotalMinor: Long
          _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          val _tmpDiscountTotalMinor: Long
          _tmpDiscountTotalMinor = _stmt.getLong(_columnIndexOfDiscountTotalMinor)
          val _tmpTaxTotalMinor: Long
          _tmpTaxTotalMinor = _stmt.getLong(_columnIndexOfTaxTotalMinor)
          val _tmpGrandTotalMinor: Long
          _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
          val _tmpPaidTotalMinor: Long
          _tmpPaidTotalMinor = _stmt.getLong(_columnIndexOfPaidTotalMinor)
          val _tmpDueTotalMinor: Long
          _tmpDueTotalMinor = _stmt.getLong(_columnIndexOfDueTotalMinor)
          val _tmpLoyaltyEarnedMinor: Long
          _tmpLoyaltyEarnedMinor = _stmt.getLong(_columnIndexOfLoyaltyEarnedMinor)
          val _tmpLoyaltyEarnedPoints: Long
          _tmpLoyaltyEarnedPoints = _stmt.getLong(_columnIndexOfLoyaltyEarnedPoints)
          val _tmpLoyaltyRedeemedPoints: Long
          _tmpLoyaltyRedeemedPoints = _stmt.getLong(_columnIndexOfLoyaltyRedeemedPoints)
          val _tmpShiftOrderNumber: Long
          _tmpShiftOrderNumber = _stmt.getLong(_columnIndexOfShiftOrderNumber)
          val _tmpLoyaltyProgressJson: String
          _tmpLoyaltyProgressJson = _stmt.getText(_columnIndexOfLoyaltyProgressJson)
          val _tmpLoyaltyRedeemedMinor: Long
          _tmpLoyaltyRedeemedMinor = _stmt.getLong(_columnIndexOfLoyaltyRedeemedMinor)
          val _tmpRefundedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfRefundedAtUtc)) {
            _tmpRefundedAtUtc = null
          } else {
            _tmpRefundedAtUtc = _stmt.getLong(_columnIndexOfRefundedAtUtc)
          }
          val _tmpRefundedShiftId: String?
          if (_stmt.isNull(_columnIndexOfRefundedShiftId)) {
            _tmpRefundedShiftId = null
          } else {
            _tmpRefundedShiftId = _stmt.getText(_columnIndexOfRefundedShiftId)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedByUserId: String
          _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
          val _tmpFiscalMode: String
          _tmpFiscalMode = _stmt.getText(_columnIndexOfFiscalMode)
          val _tmpServiceLabel: String
          _tmpServiceLabel = _stmt.getText(_columnIndexOfServiceLabel)
          _item = SalesInvoiceEntity(_tmpId,_tmpInvoiceNumber,_tmpInvoiceDateUtc,_tmpCustomerId,_tmpCustomerName,_tmpShiftId,_tmpStatus,_tmpOrderType,_tmpDiningLabel,_tmpSourceOrderId,_tmpSubtotalMinor,_tmpDiscountTotalMinor,_tmpTaxTotalMinor,_tmpGrandTotalMinor,_tmpPaidTotalMinor,_tmpDueTotalMinor,_tmpLoyaltyEarnedMinor,_tmpLoyaltyEarnedPoints,_tmpLoyaltyRedeemedPoints,_tmpShiftOrderNumber,_tmpLoyaltyProgressJson,_tmpLoyaltyRedeemedMinor,_tmpRefundedAtUtc,_tmpRefundedShiftId,_tmpNotes,_tmpCreatedByUserId,_tmpFiscalMode,_tmpServiceLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun followupInvoicePage(
    fromUtc: Long,
    endUtc: Long,
    afterUtc: Long,
    afterId: String,
    pageSize: Int,
  ): List<SalesInvoiceEntity> {
    val _sql: String = "SELECT * FROM sales_invoices WHERE ((invoiceDateUtc>=? AND invoiceDateUtc<?) OR (refundedAtUtc>=? AND refundedAtUtc<?)) AND (invoiceDateUtc>? OR (invoiceDateUtc=? AND id>?)) ORDER BY invoiceDateUtc,id LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromUtc)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endUtc)
        _argIndex = 3
        _stmt.bindLong(_argIndex, fromUtc)
        _argIndex = 4
        _stmt.bindLong(_argIndex, endUtc)
        _argIndex = 5
        _stmt.bindLong(_argIndex, afterUtc)
        _argIndex = 6
        _stmt.bindLong(_argIndex, afterUtc)
        _argIndex = 7
        _stmt.bindText(_argIndex, afterId)
        _argIndex = 8
        _stmt.bindLong(_argIndex, pageSize.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
        val _columnIndexOfInvoiceDateUtc: Int = getColumnIndexOrThrow(_stmt, "invoiceDateUtc")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOrderType: Int = getColumnIndexOrThrow(_stmt, "orderType")
        val _columnIndexOfDiningLabel: Int = getColumnIndexOrThrow(_stmt, "diningLabel")
        val _columnIndexOfSourceOrderId: Int = getColumnIndexOrThrow(_stmt, "sourceOrderId")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
        val _columnIndexOfDiscountTotalMinor: Int = getColumnIndexOrThrow(_stmt, "discountTotalMinor")
        val _columnIndexOfTaxTotalMinor: Int = getColumnIndexOrThrow(_stmt, "taxTotalMinor")
        val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grandTotalMinor")
        val _columnIndexOfPaidTotalMinor: Int = getColumnIndexOrThrow(_stmt, "paidTotalMinor")
        val _columnIndexOfDueTotalMinor: Int = getColumnIndexOrThrow(_stmt, "dueTotalMinor")
        val _columnIndexOfLoyaltyEarnedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedMinor")
        val _columnIndexOfLoyaltyEarnedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedPoints")
        val _columnIndexOfLoyaltyRedeemedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedPoints")
        val _columnIndexOfShiftOrderNumber: Int = getColumnIndexOrThrow(_stmt, "shiftOrderNumber")
        val _columnIndexOfLoyaltyProgressJson: Int = getColumnIndexOrThrow(_stmt, "loyaltyProgressJson")
        val _columnIndexOfLoyaltyRedeemedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedMinor")
        val _columnIndexOfRefundedAtUtc: Int = getColumnIndexOrThrow(_stmt, "refundedAtUtc")
        val _columnIndexOfRefundedShiftId: Int = getColumnIndexOrThrow(_stmt, "refundedShiftId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
        val _columnIndexOfFiscalMode: Int = getColumnIndexOrThrow(_stmt, "fiscalMode")
        val _columnIndexOfServiceLabel: Int = getColumnIndexOrThrow(_stmt, "serviceLabel")
        val _result: MutableList<SalesInvoiceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesInvoiceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpInvoiceNumber: String
          _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
          val _tmpInvoiceDateUtc: Long
          _tmpInvoiceDateUtc = _stmt.getLong(_columnIndexOfInvoiceDateUtc)
          val _tmpCustomerId: String?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          }
          val _tmpCustomerName: String?
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
          }
          val _tmpShiftId: String?
          if (_stmt.isNull(_columnIndexOfShiftId)) {
            _tmpShiftId = null
          } else {
            _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOrderType: String
          _tmpOrderType = _stmt.getText(_columnIndexOfOrderType)
          val _tmpDiningLabel: String
          _tmpDiningLabel = _stmt.getText(_columnIndexOfDiningLabel)
          val _tmpSourceOrderId: String?
          if (_stmt.isNull(_columnIndexOfSourceOrderId)) {
            _tmpSourceOrderId = null
          } else {
            _tmpSourceOrderId = _stmt.getText(_columnIndexOfSourceOrderId)
          }
          val _tmpSubtotalMinor: Long
          _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          val _tmpDiscountTotalMinor: Long
          _tmpDiscountTotalMinor = _stmt.getLong(_columnIndexOfDiscountTotalMinor)
          val _tmpTaxTotalMinor: Long
          _tmpTaxTotalMinor = _stmt.getLong(_columnIndexOfTaxTotalMinor)
          val _tmpGrandTotalMinor: Long
          _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
          val _tmpPaidTotalMinor: Long
          _tmpPaidTotalMinor = _stmt.getLong(_columnIndexOfPaidTotalMinor)
          val _tmpDueTotalMinor: Long
          _tmpDueTotalMinor = _stmt.getLong(_columnIndexOfDueTotalMinor)
          val _tmpLoyaltyEarnedMinor: Long
          _tmpLoyaltyEarnedMinor = _stmt.getLong(_columnIndexOfLoyaltyEarnedMinor)
          val _tmpLoyaltyEarnedPoints: Long
          _tmpLoyaltyEarnedPoints = _stmt.getLong(_columnIndexOfLoyaltyEarnedPoints)
          val _tmpLoyaltyRedeemedPoints: Long
          _tmpLoyaltyRedeemedPoints = _stmt.getLong(_columnIndexOfLoyaltyRedeemedPoints)
          val _tmpShiftOrderNumber: Long
          _tmpShiftOrderNumber = _stmt.getLong(_columnIndexOfShiftOrderNumber)
          val _tmpLoyaltyProgressJson: String
          _tmpLoyaltyProgressJson = _stmt.getText(_columnIndexOfLoyaltyProgressJson)
          val _tmpLoyaltyRedeemedMinor: Long
          _tmpLoyaltyRedeemedMinor = _stmt.getLong(_columnIndexOfLoyaltyRedeemedMinor)
          val _tmpRefundedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfRefundedAtUtc)) {
            _tmpRefundedAtUtc = null
          } else {
            _tmpRefundedAtUtc = _stmt.getLong(_columnIndexOfRefundedAtUtc)
          }
          val _tmpRefundedShiftId: String?
          if (_stmt.isNull(_columnIndexOfRefundedShiftId)) {
            _tmpRefundedShiftId = null
          } else {
            _tmpRefundedShiftId = _stmt.getText(_columnIndexOfRefundedShiftId)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedByUserId: String
          _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
          val _tmpFiscalMode: String
          _tmpFiscalMode = _stmt.getText(_columnIndexOfFiscalMode)
          val _tmpServiceLabel: String
          _tmpServiceLabel = _stmt.getText(_columnIndexOfServiceLabel)
          _item = SalesInvoiceEntity(_tmpId,_tmpInvoiceNumber,_tmpInvoiceDateUtc,_tmpCustomerId,_tmpCustomerName,_tmpShiftId,_tmpStatus,_tmpOrderType,_tmpDiningLabel,_tmpSourceOrderId,_tmpSubtotalMinor,_tmpDiscountTotalMinor,_tmpTaxTotalMinor,_tmpGrandTotalMinor,_tmpPaidTotalMinor,_tmpDueTotalMinor,_tmpLoyaltyEarnedMinor,_tmpLoyaltyEarnedPoints,_tmpLoyaltyRedeemedPoints,_tmpShiftOrderNumber,_tmpLoyaltyProgressJson,_tmpLoyaltyRedeemedMinor,_tmpRefundedAtUtc,_tmpRefundedShiftId,_tmpNotes,_tmpCreatedByUserId,_tmpFiscalMode,_tmpServiceLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun followupReturnPage(
    fromUtc: Long,
    endUtc: Long,
    afterUtc: Long,
    afterId: String,
    pageSize: Int,
  ): List<SalesReturnEntity> {
    val _sql: String = "SELECT * FROM sales_returns WHERE returnedAtUtc>=? AND returnedAtUtc<? AND (returnedAtUtc>? OR (returnedAtUtc=? AND id>?)) ORDER BY returnedAtUtc,id LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromUtc)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endUtc)
        _argIndex = 3
        _stmt.bindLong(_argIndex, afterUtc)
        _argIndex = 4
        _stmt.bindLong(_argIndex, afterUtc)
        _argIndex = 5
        _stmt.bindText(_argIndex, afterId)
        _argIndex = 6
        _stmt.bindLong(_argIndex, pageSize.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfDebtReductionMinor: Int = getColumnIndexOrThrow(_stmt, "debtReductionMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt, "retainedPriceMinor")
        val _columnIndexOfRestoredPoints: Int = getColumnIndexOrThrow(_stmt, "restoredPoints")
        val _columnIndexOfReversedUnits: Int = getColumnIndexOrThrow(_stmt, "reversedUnits")
        val _columnIndexOfReversedPoints: Int = getColumnIndexOrThrow(_stmt, "reversedPoints")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFiscalDocumentId: Int = getColumnIndexOrThrow(_stmt, "fiscalDocumentId")
        val _columnIndexOfAllQuantitiesReturned: Int = getColumnIndexOrThrow(_stmt, "allQuantitiesReturned")
        val _result: MutableList<SalesReturnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesReturnEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpDebtReductionMinor: Long
          _tmpDebtReductionMinor = _stmt.getLong(_columnIndexOfDebtReductionMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpRestoredPoints: Long
          _tmpRestoredPoints = _stmt.getLong(_columnIndexOfRestoredPoints)
          val _tmpReversedUnits: Long
          _tmpReversedUnits = _stmt.getLong(_columnIndexOfReversedUnits)
          val _tmpReversedPoints: Long
          _tmpReversedPoints = _stmt.getLong(_columnIndexOfReversedPoints)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFiscalDocumentId: String?
          if (_stmt.isNull(_columnIndexOfFiscalDocumentId)) {
            _tmpFiscalDocumentId = null
          } else {
            _tmpFiscalDocumentId = _stmt.getText(_columnIndexOfFiscalDocumentId)
          }
          val _tmpAllQuantitiesReturned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllQuantitiesReturned).toInt()
          _tmpAllQuantitiesReturned = _tmp != 0
          _item = SalesReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpReturnedAtUtc,_tmpShiftId,_tmpUserId,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpRoundingMinor,_tmpCostMinor,_tmpDiscountMinor,_tmpDebtReductionMinor,_tmpRetainedPriceMinor,_tmpRestoredPoints,_tmpReversedUnits,_tmpReversedPoints,_tmpReason,_tmpFingerprint,_tmpFiscalDocumentId,_tmpAllQuantitiesReturned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun followupOriginals(ids: List<String>): List<SalesInvoiceEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM sales_invoices WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
        val _columnIndexOfInvoiceDateUtc: Int = getColumnIndexOrThrow(_stmt, "invoiceDateUtc")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOrderType: Int = getColumnIndexOrThrow(_stmt, "orderType")
        val _columnIndexOfDiningLabel: Int = getColumnIndexOrThrow(_stmt, "diningLabel")
        val _columnIndexOfSourceOrderId: Int = getColumnIndexOrThrow(_stmt, "sourceOrderId")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
        val _columnIndexOfDiscountTotalMinor: Int = getColumnIndexOrThrow(_stmt, "discountTotalMinor")
        val _columnIndexOfTaxTotalMinor: Int = getColumnIndexOrThrow(_stmt, "taxTotalMinor")
        val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grandTotalMinor")
        val _columnIndexOfPaidTotalMinor: Int = getColumnIndexOrThrow(_stmt, "paidTotalMinor")
        val _columnIndexOfDueTotalMinor: Int = getColumnIndexOrThrow(_stmt, "dueTotalMinor")
        val _columnIndexOfLoyaltyEarnedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedMinor")
        val _columnIndexOfLoyaltyEarnedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedPoints")
        val _columnIndexOfLoyaltyRedeemedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedPoints")
        val _columnIndexOfShiftOrderNumber: Int = getColumnIndexOrThrow(_stmt, "shiftOrderNumber")
        val _columnIndexOfLoyaltyProgressJson: Int = getColumnIndexOrThrow(_stmt, "loyaltyProgressJson")
        val _columnIndexOfLoyaltyRedeemedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedMinor")
        val _columnIndexOfRefundedAtUtc: Int = getColumnIndexOrThrow(_stmt, "refundedAtUtc")
        val _columnIndexOfRefundedShiftId: Int = getColumnIndexOrThrow(_stmt, "refundedShiftId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
        val _columnIndexOfFiscalMode: Int = getColumnIndexOrThrow(_stmt, "fiscalMode")
        val _columnIndexOfServiceLabel: Int = getColumnIndexOrThrow(_stmt, "serviceLabel")
        val _result: MutableList<SalesInvoiceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SalesInvoiceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpInvoiceNumber: String
          _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
          val _tmpInvoiceDateUtc: Long
          _tmpInvoiceDateUtc = _stmt.getLong(_columnIndexOfInvoiceDateUtc)
          val _tmpCustomerId: String?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          }
          val _tmpCustomerName: String?
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
          }
          val _tmpShiftId: String?
          if (_stmt.isNull(_columnIndexOfShiftId)) {
            _tmpShiftId = null
          } else {
            _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOrderType: String
          _tmpOrderType = _stmt.getText(_columnIndexOfOrderType)
          val _tmpDiningLabel: String
          _tmpDiningLabel = _stmt.getText(_columnIndexOfDiningLabel)
          val _tmpSourceOrderId: String?
          if (_stmt.isNull(_columnIndexOfSourceOrderId)) {
            _tmpSourceOrderId = null
          } else {
            _tmpSourceOrderId = _stmt.getText(_columnIndexOfSourceOrderId)
          }
          val _tmpSubtotalMinor: Long
          _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          val _tmpDiscountTotalMinor: Long
          _tmpDiscountTotalMinor = _stmt.getLong(_columnIndexOfDiscountTotalMinor)
          val _tmpTaxTotalMinor: Long
          _tmpTaxTotalMinor = _stmt.getLong(_columnIndexOfTaxTotalMinor)
          val _tmpGrandTotalMinor: Long
          _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
          val _tmpPaidTotalMinor: Long
          _tmpPaidTotalMinor = _stmt.getLong(_columnIndexOfPaidTotalMinor)
          val _tmpDueTotalMinor: Long
          _tmpDueTotalMinor = _stmt.getLong(_columnIndexOfDueTotalMinor)
          val _tmpLoyaltyEarnedMinor: Long
          _tmpLoyaltyEarnedMinor = _stmt.getLong(_columnIndexOfLoyaltyEarnedMinor)
          val _tmpLoyaltyEarnedPoints: Long
          _tmpLoyaltyEarnedPoints = _stmt.getLong(_columnIndexOfLoyaltyEarnedPoints)
          val _tmpLoyaltyRedeemedPoints: Long
          _tmpLoyaltyRedeemedPoints = _stmt.getLong(_columnIndexOfLoyaltyRedeemedPoints)
          val _tmpShiftOrderNumber: Long
          _tmpShiftOrderNumber = _stmt.getLong(_columnIndexOfShiftOrderNumber)
          val _tmpLoyaltyProgressJson: String
          _tmpLoyaltyProgressJson = _stmt.getText(_columnIndexOfLoyaltyProgressJson)
          val _tmpLoyaltyRedeemedMinor: Long
          _tmpLoyaltyRedeemedMinor = _stmt.getLong(_columnIndexOfLoyaltyRedeemedMinor)
          val _tmpRefundedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfRefundedAtUtc)) {
            _tmpRefundedAtUtc = null
          } else {
            _tmpRefundedAtUtc = _stmt.getLong(_columnIndexOfRefundedAtUtc)
          }
          val _tmpRefundedShiftId: String?
          if (_stmt.isNull(_columnIndexOfRefundedShiftId)) {
            _tmpRefundedShiftId = null
          } else {
            _tmpRefundedShiftId = _stmt.getText(_columnIndexOfRefundedShiftId)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedByUserId: String
          _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
          val _tmpFiscalMode: String
          _tmpFiscalMode = _stmt.getText(_columnIndexOfFiscalMode)
          val _tmpServiceLabel: String
          _tmpServiceLabel = _stmt.getText(_columnIndexOfServiceLabel)
          _item_1 = SalesInvoiceEntity(_tmpId,_tmpInvoiceNumber,_tmpInvoiceDateUtc,_tmpCustomerId,_tmpCustomerName,_tmpShiftId,_tmpStatus,_tmpOrderType,_tmpDiningLabel,_tmpSourceOrderId,_tmpSubtotalMinor,_tmpDiscountTotalMinor,_tmpTaxTotalMinor,_tmpGrandTotalMinor,_tmpPaidTotalMinor,_tmpDueTotalMinor,_tmpLoyaltyEarnedMinor,_tmpLoyaltyEarnedPoints,_tmpLoyaltyRedeemedPoints,_tmpShiftOrderNumber,_tmpLoyaltyProgressJson,_tmpLoyaltyRedeemedMinor,_tmpRefundedAtUtc,_tmpRefundedShiftId,_tmpNotes,_tmpCreatedByUserId,_tmpFiscalMode,_tmpServiceLabel)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getReturnsBetween(fromUtc: Long, toUtc: Long):
      List<SalesReturnEntity> {
    val _sql: String = "SELECT * FROM sales_returns WHERE returnedAtUtc BETWEEN ? AND ? ORDER BY returnedAtUtc,id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromUtc)
        _argIndex = 2
        _stmt.bindLong(_argIndex, toUtc)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfDebtReductionMinor: Int = getColumnIndexOrThrow(_stmt, "debtReductionMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt, "retainedPriceMinor")
        val _columnIndexOfRestoredPoints: Int = getColumnIndexOrThrow(_stmt, "restoredPoints")
        val _columnIndexOfReversedUnits: Int = getColumnIndexOrThrow(_stmt, "reversedUnits")
        val _columnIndexOfReversedPoints: Int = getColumnIndexOrThrow(_stmt, "reversedPoints")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFiscalDocumentId: Int = getColumnIndexOrThrow(_stmt, "fiscalDocumentId")
        val _columnIndexOfAllQuantitiesReturned: Int = getColumnIndexOrThrow(_stmt, "allQuantitiesReturned")
        val _result: MutableList<SalesReturnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesReturnEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpDebtReductionMinor: Long
          _tmpDebtReductionMinor = _stmt.getLong(_columnIndexOfDebtReductionMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpRestoredPoints: Long
          _tmpRestoredPoints = _stmt.getLong(_columnIndexOfRestoredPoints)
          val _tmpReversedUnits: Long
          _tmpReversedUnits = _stmt.getLong(_columnIndexOfReversedUnits)
          val _tmpReversedPoints: Long
          _tmpReversedPoints = _stmt.getLong(_columnIndexOfReversedPoints)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFiscalDocumentId: String?
          if (_stmt.isNull(_columnIndexOfFiscalDocumentId)) {
            _tmpFiscalDocumentId = null
          } else {
            _tmpFiscalDocumentId = _stmt.getText(_columnIndexOfFiscalDocumentId)
          }
          val _tmpAllQuantitiesReturned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllQuantitiesReturned).toInt()
          _tmpAllQuantitiesReturned = _tmp != 0
          _item = SalesReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpReturnedAtUtc,_tmpShiftId,_tmpUserId,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpRoundingMinor,_tmpCostMinor,_tmpDiscountMinor,_tmpDebtReductionMinor,_tmpRetainedPriceMinor,_tmpRestoredPoints,_tmpReversedUnits,_tmpReversedPoints,_tmpReason,_tmpFingerprint,_tmpFiscalDocumentId,_tmpAllQuantitiesReturned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findBySourceOrder(orderId: String): SalesInvoiceEntity? {
    val _sql: String = "SELECT * FROM sales_invoices WHERE sourceOrderId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, orderId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
        val _columnIndexOfInvoiceDateUtc: Int = getColumnIndexOrThrow(_stmt, "invoiceDateUtc")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOrderType: Int = getColumnIndexOrThrow(_stmt, "orderType")
        val _columnIndexOfDiningLabel: Int = getColumnIndexOrThrow(_stmt, "diningLabel")
        val _columnIndexOfSourceOrderId: Int = getColumnIndexOrThrow(_stmt, "sourceOrderId")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
        val _columnIndexOfDiscountTotalMinor: Int = getColumnIndexOrThrow(_stmt, "discountTotalMinor")
        val _columnIndexOfTaxTotalMinor: Int = getColumnIndexOrThrow(_stmt, "taxTotalMinor")
        val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grandTotalMinor")
        val _columnIndexOfPaidTotalMinor: Int = getColumnIndexOrThrow(_stmt, "paidTotalMinor")
        val _columnIndexOfDueTotalMinor: Int = getColumnIndexOrThrow(_stmt, "dueTotalMinor")
        val _columnIndexOfLoyaltyEarnedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedMinor")
        val _columnIndexOfLoyaltyEarnedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedPoints")
        val _columnIndexOfLoyaltyRedeemedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedPoints")
        val _columnIndexOfShiftOrderNumber: Int = getColumnIndexOrThrow(_stmt, "shiftOrderNumber")
        val _columnIndexOfLoyaltyProgressJson: Int = getColumnIndexOrThrow(_stmt, "loyaltyProgressJson")
        val _columnIndexOfLoyaltyRedeemedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedMinor")
        val _columnIndexOfRefundedAtUtc: Int = getColumnIndexOrThrow(_stmt, "refundedAtUtc")
        val _columnIndexOfRefundedShiftId: Int = getColumnIndexOrThrow(_stmt, "refundedShiftId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
        val _columnIndexOfFiscalMode: Int = getColumnIndexOrThrow(_stmt, "fiscalMode")
        val _columnIndexOfServiceLabel: Int = getColumnIndexOrThrow(_stmt, "serviceLabel")
        val _result: SalesInvoiceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpInvoiceNumber: String
          _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
          val _tmpInvoiceDateUtc: Long
          _tmpInvoiceDateUtc = _stmt.getLong(_columnIndexOfInvoiceDateUtc)
          val _tmpCustomerId: String?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          }
          val _tmpCustomerName: String?
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
          }
          val _tmpShiftId: String?
          if (_stmt.isNull(_columnIndexOfShiftId)) {
            _tmpShiftId = null
          } else {
            _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOrderType: String
          _tmpOrderType = _stmt.getText(_columnIndexOfOrderType)
          val _tmpDiningLabel: String
          _tmpDiningLabel = _stmt.getText(_columnIndexOfDiningLabel)
          val _tmpSourceOrderId: String?
          if (_stmt.isNull(_columnIndexOfSourceOrderId)) {
            _tmpSourceOrderId = null
          } else {
            _tmpSourceOrderId = _stmt.getText(_columnIndexOfSourceOrderId)
          }
          val _tmpSubtotalMinor: Long
          _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          val _tmpDiscountTotalMinor: Long
          _tmpDiscountTotalMinor = _stmt.getLong(_columnIndexOfDiscountTotalMinor)
          val _tmpTaxTotalMinor: Long
          _tmpTaxTotalMinor = _stmt.getLong(_columnIndexOfTaxTotalMinor)
          val _tmpGrandTotalMinor: Long
          _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
          val _tmpPaidTotalMinor: Long
          _tmpPaidTotalMinor = _stmt.getLong(_columnIndexOfPaidTotalMinor)
          val _tmpDueTotalMinor: Long
          _tmpDueTotalMinor = _stmt.getLong(_columnIndexOfDueTotalMinor)
          val _tmpLoyaltyEarnedMinor: Long
          _tmpLoyaltyEarnedMinor = _stmt.getLong(_columnIndexOfLoyaltyEarnedMinor)
          val _tmpLoyaltyEarnedPoints: Long
          _tmpLoyaltyEarnedPoints = _stmt.getLong(_columnIndexOfLoyaltyEarnedPoints)
          val _tmpLoyaltyRedeemedPoints: Long
          _tmpLoyaltyRedeemedPoints = _stmt.getLong(_columnIndexOfLoyaltyRedeemedPoints)
          val _tmpShiftOrderNumber: Long
          _tmpShiftOrderNumber = _stmt.getLong(_columnIndexOfShiftOrderNumber)
          val _tmpLoyaltyProgressJson: String
          _tmpLoyaltyProgressJson = _stmt.getText(_columnIndexOfLoyaltyProgressJson)
          val _tmpLoyaltyRedeemedMinor: Long
          _tmpLoyaltyRedeemedMinor = _stmt.getLong(_columnIndexOfLoyaltyRedeemedMinor)
          val _tmpRefundedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfRefundedAtUtc)) {
            _tmpRefundedAtUtc = null
          } else {
            _tmpRefundedAtUtc = _stmt.getLong(_columnIndexOfRefundedAtUtc)
          }
          val _tmpRefundedShiftId: String?
          if (_stmt.isNull(_columnIndexOfRefundedShiftId)) {
            _tmpRefundedShiftId = null
          } else {
            _tmpRefundedShiftId = _stmt.getText(_columnIndexOfRefundedShiftId)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedByUserId: String
          _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
          val _tmpFiscalMode: String
          _tmpFiscalMode = _stmt.getText(_columnIndexOfFiscalMode)
          val _tmpServiceLabel: String
          _tmpServiceLabel = _stmt.getText(_columnIndexOfServiceLabel)
          _result = SalesInvoiceEntity(_tmpId,_tmpInvoiceNumber,_tmpInvoiceDateUtc,_tmpCustomerId,_tmpCustomerName,_tmpShiftId,_tmpStatus,_tmpOrderType,_tmpDiningLabel,_tmpSourceOrderId,_tmpSubtotalMinor,_tmpDiscountTotalMinor,_tmpTaxTotalMinor,_tmpGrandTotalMinor,_tmpPaidTotalMinor,_tmpDueTotalMinor,_tmpLoyaltyEarnedMinor,_tmpLoyaltyEarnedPoints,_tmpLoyaltyRedeemedPoints,_tmpShiftOrderNumber,_tmpLoyaltyProgressJson,_tmpLoyaltyRedeemedMinor,_tmpRefundedAtUtc,_tmpRefundedShiftId,_tmpNotes,_tmpCreatedByUserId,_tmpFiscalMode,_tmpServiceLabel)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findInvoice(id: String): SalesInvoiceEntity? {
    val _sql: String = "SELECT * FROM sales_invoices WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
        val _columnIndexOfInvoiceDateUtc: Int = getColumnIndexOrThrow(_stmt, "invoiceDateUtc")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOrderType: Int = getColumnIndexOrThrow(_stmt, "orderType")
        val _columnIndexOfDiningLabel: Int = getColumnIndexOrThrow(_stmt, "diningLabel")
        val _columnIndexOfSourceOrderId: Int = getColumnIndexOrThrow(_stmt, "sourceOrderId")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
        val _columnIndexOfDiscountTotalMinor: Int = getColumnIndexOrThrow(_stmt, "discountTotalMinor")
        val _columnIndexOfTaxTotalMinor: Int = getColumnIndexOrThrow(_stmt, "taxTotalMinor")
        val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grandTotalMinor")
        val _columnIndexOfPaidTotalMinor: Int = getColumnIndexOrThrow(_stmt, "paidTotalMinor")
        val _columnIndexOfDueTotalMinor: Int = getColumnIndexOrThrow(_stmt, "dueTotalMinor")
        val _columnIndexOfLoyaltyEarnedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedMinor")
        val _columnIndexOfLoyaltyEarnedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyEarnedPoints")
        val _columnIndexOfLoyaltyRedeemedPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedPoints")
        val _columnIndexOfShiftOrderNumber: Int = getColumnIndexOrThrow(_stmt, "shiftOrderNumber")
        val _columnIndexOfLoyaltyProgressJson: Int = getColumnIndexOrThrow(_stmt, "loyaltyProgressJson")
        val _columnIndexOfLoyaltyRedeemedMinor: Int = getColumnIndexOrThrow(_stmt, "loyaltyRedeemedMinor")
        val _columnIndexOfRefundedAtUtc: Int = getColumnIndexOrThrow(_stmt, "refundedAtUtc")
        val _columnIndexOfRefundedShiftId: Int = getColumnIndexOrThrow(_stmt, "refundedShiftId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
        val _columnIndexOfFiscalMode: Int = getColumnIndexOrThrow(_stmt, "fiscalMode")
        val _columnIndexOfServiceLabel: Int = getColumnIndexOrThrow(_stmt, "serviceLabel")
        val _result: SalesInvoiceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpInvoiceNumber: String
          _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
          val _tmpInvoiceDateUtc: Long
          _tmpInvoiceDateUtc = _stmt.getLong(_columnIndexOfInvoiceDateUtc)
          val _tmpCustomerId: String?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          }
          val _tmpCustomerName: String?
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
          }
          val _tmpShiftId: String?
          if (_stmt.isNull(_columnIndexOfShiftId)) {
            _tmpShiftId = null
          } else {
            _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOrderType: String
          _tmpOrderType = _stmt.getText(_columnIndexOfOrderType)
          val _tmpDiningLabel: String
          _tmpDiningLabel = _stmt.getText(_columnIndexOfDiningLabel)
          val _tmpSourceOrderId: String?
          if (_stmt.isNull(_columnIndexOfSourceOrderId)) {
            _tmpSourceOrderId = null
          } else {
            _tmpSourceOrderId = _stmt.getText(_columnIndexOfSourceOrderId)
          }
          val _tmpSubtotalMinor: Long
          _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          val _tmpDiscountTotalMinor: Long
          _tmpDiscountTotalMinor = _stmt.getLong(_columnIndexOfDiscountTotalMinor)
          val _tmpTaxTotalMinor: Long
          _tmpTaxTotalMinor = _stmt.getLong(_columnIndexOfTaxTotalMinor)
          val _tmpGrandTotalMinor: Long
          _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
          val _tmpPaidTotalMinor: Long
          _tmpPaidTotalMinor = _stmt.getLong(_columnIndexOfPaidTotalMinor)
          val _tmpDueTotalMinor: Long
          _tmpDueTotalMinor = _stmt.getLong(_columnIndexOfDueTotalMinor)
          val _tmpLoyaltyEarnedMinor: Long
          _tmpLoyaltyEarnedMinor = _stmt.getLong(_columnIndexOfLoyaltyEarnedMinor)
          val _tmpLoyaltyEarnedPoints: Long
          _tmpLoyaltyEarnedPoints = _stmt.getLong(_columnIndexOfLoyaltyEarnedPoints)
          val _tmpLoyaltyRedeemedPoints: Long
          _tmpLoyaltyRedeemedPoints = _stmt.getLong(_columnIndexOfLoyaltyRedeemedPoints)
          val _tmpShiftOrderNumber: Long
          _tmpShiftOrderNumber = _stmt.getLong(_columnIndexOfShiftOrderNumber)
          val _tmpLoyaltyProgressJson: String
          _tmpLoyaltyProgressJson = _stmt.getText(_columnIndexOfLoyaltyProgressJson)
          val _tmpLoyaltyRedeemedMinor: Long
          _tmpLoyaltyRedeemedMinor = _stmt.getLong(_columnIndexOfLoyaltyRedeemedMinor)
          val _tmpRefundedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfRefundedAtUtc)) {
            _tmpRefundedAtUtc = null
          } else {
            _tmpRefundedAtUtc = _stmt.getLong(_columnIndexOfRefundedAtUtc)
          }
          val _tmpRefundedShiftId: String?
          if (_stmt.isNull(_columnIndexOfRefundedShiftId)) {
            _tmpRefundedShiftId = null
          } else {
            _tmpRefundedShiftId = _stmt.getText(_columnIndexOfRefundedShiftId)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedByUserId: String
          _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
          val _tmpFiscalMode: String
          _tmpFiscalMode = _stmt.getText(_columnIndexOfFiscalMode)
          val _tmpServiceLabel: String
          _tmpServiceLabel = _stmt.getText(_columnIndexOfServiceLabel)
          _result = SalesInvoiceEntity(_tmpId,_tmpInvoiceNumber,_tmpInvoiceDateUtc,_tmpCustomerId,_tmpCustomerName,_tmpShiftId,_tmpStatus,_tmpOrderType,_tmpDiningLabel,_tmpSourceOrderId,_tmpSubtotalMinor,_tmpDiscountTotalMinor,_tmpTaxTotalMinor,_tmpGrandTotalMinor,_tmpPaidTotalMinor,_tmpDueTotalMinor,_tmpLoyaltyEarnedMinor,_tmpLoyaltyEarnedPoints,_tmpLoyaltyRedeemedPoints,_tmpShiftOrderNumber,_tmpLoyaltyProgressJson,_tmpLoyaltyRedeemedMinor,_tmpRefundedAtUtc,_tmpRefundedShiftId,_tmpNotes,_tmpCreatedByUserId,_tmpFiscalMode,_tmpServiceLabel)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findLines(invoiceId: String): List<SalesInvoiceLineEntity> {
    val _sql: String = "SELECT * FROM sales_invoice_lines WHERE invoiceId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, invoiceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "quantityMilli")
        val _columnIndexOfUnitPriceMinor: Int = getColumnIndexOrThrow(_stmt, "unitPriceMinor")
        val _columnIndexOfUnitCostMinor: Int = getColumnIndexOrThrow(_stmt, "unitCostMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfTaxRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "taxRateBasisPoints")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfLineTotalMinor: Int = getColumnIndexOrThrow(_stmt, "lineTotalMinor")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPromotionName: Int = getColumnIndexOrThrow(_stmt, "promotionName")
        val _columnIndexOfBasePriceMinor: Int = getColumnIndexOrThrow(_stmt, "basePriceMinor")
        val _columnIndexOfSelectedOptionsJson: Int = getColumnIndexOrThrow(_stmt, "selectedOptionsJson")
        val _columnIndexOfProductNameEn: Int = getColumnIndexOrThrow(_stmt, "productNameEn")
        val _columnIndexOfStockUnitCostMinor: Int = getColumnIndexOrThrow(_stmt, "stockUnitCostMinor")
        val _columnIndexOfFiscalLineId: Int = getColumnIndexOrThrow(_stmt, "fiscalLineId")
        val _columnIndexOfTotalCostMinor: Int = getColumnIndexOrThrow(_stmt, "totalCostMinor")
        val _result: MutableList<SalesInvoiceLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesInvoiceLineEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          val _tmpQuantityMilli: Long
          _tmpQuantityMilli = _stmt.getLong(_columnIndexOfQuantityMilli)
          val _tmpUnitPriceMinor: Long
          _tmpUnitPriceMinor = _stmt.getLong(_columnIndexOfUnitPriceMinor)
          val _tmpUnitCostMinor: Long
          _tmpUnitCostMinor = _stmt.getLong(_columnIndexOfUnitCostMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpTaxRateBasisPoints: Int
          _tmpTaxRateBasisPoints = _stmt.getLong(_columnIndexOfTaxRateBasisPoints).toInt()
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpLineTotalMinor: Long
          _tmpLineTotalMinor = _stmt.getLong(_columnIndexOfLineTotalMinor)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpPromotionName: String?
          if (_stmt.isNull(_columnIndexOfPromotionName)) {
            _tmpPromotionName = null
          } else {
            _tmpPromotionName = _stmt.getText(_columnIndexOfPromotionName)
          }
          val _tmpBasePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfBasePriceMinor)) {
            _tmpBasePriceMinor = null
          } else {
            _tmpBasePriceMinor = _stmt.getLong(_columnIndexOfBasePriceMinor)
          }
          val _tmpSelectedOptionsJson: String
          _tmpSelectedOptionsJson = _stmt.getText(_columnIndexOfSelectedOptionsJson)
          val _tmpProductNameEn: String
          _tmpProductNameEn = _stmt.getText(_columnIndexOfProductNameEn)
          val _tmpStockUnitCostMinor: Long?
          if (_stmt.isNull(_columnIndexOfStockUnitCostMinor)) {
            _tmpStockUnitCostMinor = null
          } else {
            _tmpStockUnitCostMinor = _stmt.getLong(_columnIndexOfStockUnitCostMinor)
          }
          val _tmpFiscalLineId: String?
          if (_stmt.isNull(_columnIndexOfFiscalLineId)) {
            _tmpFiscalLineId = null
          } else {
            _tmpFiscalLineId = _stmt.getText(_columnIndexOfFiscalLineId)
          }
          val _tmpTotalCostMinor: Long?
          if (_stmt.isNull(_columnIndexOfTotalCostMinor)) {
            _tmpTotalCostMinor = null
          } else {
            _tmpTotalCostMinor = _stmt.getLong(_columnIndexOfTotalCostMinor)
          }
          _item = SalesInvoiceLineEntity(_tmpId,_tmpInvoiceId,_tmpProductId,_tmpProductName,_tmpQuantityMilli,_tmpUnitPriceMinor,_tmpUnitCostMinor,_tmpDiscountMinor,_tmpTaxRateBasisPoints,_tmpTaxMinor,_tmpLineTotalMinor,_tmpNotes,_tmpPromotionName,_tmpBasePriceMinor,_tmpSelectedOptionsJson,_tmpProductNameEn,_tmpStockUnitCostMinor,_tmpFiscalLineId,_tmpTotalCostMinor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findPayments(invoiceId: String): List<SalesPaymentEntity> {
    val _sql: String = "SELECT * FROM sales_payments WHERE invoiceId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, invoiceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
        val _result: MutableList<SalesPaymentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesPaymentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpReference: String?
          if (_stmt.isNull(_columnIndexOfReference)) {
            _tmpReference = null
          } else {
            _tmpReference = _stmt.getText(_columnIndexOfReference)
          }
          _item = SalesPaymentEntity(_tmpId,_tmpInvoiceId,_tmpMethod,_tmpAmountMinor,_tmpReference)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun ordinaryShiftSettlements(shift: String):
      List<ShiftSettlementTotal> {
    val _sql: String = "SELECT method,SUM(amountMinor) AS amountMinor FROM (SELECT p.method AS method,(CASE WHEN i.shiftId=? THEN p.amountMinor ELSE 0 END)-(CASE WHEN i.refundedShiftId=? THEN p.amountMinor ELSE 0 END) AS amountMinor FROM sales_payments p JOIN sales_invoices i ON i.id=p.invoiceId WHERE i.fiscalMode='NORMAL' AND (i.shiftId=? OR i.refundedShiftId=?) UNION ALL SELECT p.method,-p.amountMinor AS amountMinor FROM sales_return_payments p JOIN sales_returns r ON r.id=p.returnId JOIN sales_invoices i ON i.id=r.invoiceId WHERE i.fiscalMode='NORMAL' AND r.shiftId=?) GROUP BY method"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shift)
        _argIndex = 2
        _stmt.bindText(_argIndex, shift)
        _argIndex = 3
        _stmt.bindText(_argIndex, shift)
        _argIndex = 4
        _stmt.bindText(_argIndex, shift)
        _argIndex = 5
        _stmt.bindText(_argIndex, shift)
        val _columnIndexOfMethod: Int = 0
        val _columnIndexOfAmountMinor: Int = 1
        val _result: MutableList<ShiftSettlementTotal> = mutableListOf()
        while (_stmt.step()) {
          val _item: ShiftSettlementTotal
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          _item = ShiftSettlementTotal(_tmpMethod,_tmpAmountMinor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun invoiceCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sales_invoices"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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

  public override suspend fun updateStatus(
    id: String,
    status: String,
    refundedAtUtc: Long?,
    refundedShiftId: String?,
  ) {
    val _sql: String = "UPDATE sales_invoices SET status = ?, refundedAtUtc = ?, refundedShiftId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        if (refundedAtUtc == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, refundedAtUtc)
        }
        _argIndex = 3
        if (refundedShiftId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, refundedShiftId)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markFiscal(id: String, mode: String): Int {
    val _sql: String = "UPDATE sales_invoices SET fiscalMode = ? WHERE id = ? AND fiscalMode = 'NORMAL'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mode)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
