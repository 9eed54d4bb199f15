/*
 * Declares the Room data access for ordinary credit: inserts of sales and collections that abort
 * on conflict, lookups by invoice or request key, and a live list of balances. The two sale
 * overloads differ by parameter, since one inserts and the other reads by invoiceId.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface OrdinaryCreditDao{@Insert(onConflict=OnConflictStrategy.ABORT) suspend fun sale(value:OrdinaryCreditSale)
 @Insert(onConflict=OnConflictStrategy.ABORT) suspend fun collection(value:OrdinaryCreditCollection)
 @Query("SELECT * FROM ordinary_credit_sales WHERE invoiceId=:id") suspend fun sale(id:String):OrdinaryCreditSale?
 @Query("SELECT * FROM ordinary_credit_collections WHERE requestKey=:key") suspend fun request(key:String):OrdinaryCreditCollection?
 @Query("SELECT * FROM ordinary_credit_collections WHERE invoiceId=:id ORDER BY createdAtUtc") suspend fun collections(id:String):List<OrdinaryCreditCollection>
 /**
  * collectedMinor is summed over the joined collection rows, while return reductions come from a
  * separate subquery so they are not counted once per collection row.
  */
 @Query("""SELECT c.invoiceId,i.invoiceNumber,c.customerId,c.originalDueMinor,COALESCE(SUM(p.amountMinor),0) AS collectedMinor,c.originalDueMinor-COALESCE(SUM(p.amountMinor),0)-COALESCE((SELECT SUM(r.debtReductionMinor) FROM sales_returns r WHERE r.invoiceId=c.invoiceId),0) AS remainingMinor FROM ordinary_credit_sales c JOIN sales_invoices i ON i.id=c.invoiceId LEFT JOIN ordinary_credit_collections p ON p.invoiceId=c.invoiceId WHERE i.status='COMPLETED' GROUP BY c.invoiceId ORDER BY i.invoiceDateUtc""") fun balances():Flow<List<OrdinaryCreditBalance>>}
