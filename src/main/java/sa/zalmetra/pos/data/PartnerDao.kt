/*
 * Declares the Room data access for the customer and supplier tables: it saves rows, gives live
 * lists sorted by name, looks up one row by id and counts rows. Customers are split into active
 * and archived lists by isActive, and suppliers have only an active list.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Both upserts replace any row that clashes on a key, so saving an edited entity overwrites it. A
 * find returns null when no id matches. The number counts return 0 when a number is free.
 */
@Dao
interface PartnerDao { @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertCustomer(value: CustomerEntity); @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertSupplier(value: SupplierEntity); @Query("SELECT * FROM customers WHERE isActive = 1 ORDER BY name") fun observeCustomers(): Flow<List<CustomerEntity>>; @Query("SELECT * FROM customers WHERE isActive = 0 ORDER BY name") fun observeArchivedCustomers(): Flow<List<CustomerEntity>>; @Query("SELECT * FROM suppliers WHERE isActive = 1 ORDER BY name") fun observeSuppliers(): Flow<List<SupplierEntity>>; @Query("SELECT * FROM suppliers WHERE id = :id LIMIT 1") suspend fun findSupplier(id: String): SupplierEntity?; @Query("SELECT * FROM customers WHERE id = :id LIMIT 1") suspend fun findCustomer(id: String): CustomerEntity?; @Query("SELECT COUNT(*) FROM customers") suspend fun customerCount(): Int; @Query("SELECT COUNT(*) FROM suppliers") suspend fun supplierCount(): Int; @Query("SELECT COUNT(*) FROM customers WHERE number = :number") suspend fun customerNumberCount(number: String): Int; @Query("SELECT COUNT(*) FROM suppliers WHERE number = :number") suspend fun supplierNumberCount(number: String): Int }
