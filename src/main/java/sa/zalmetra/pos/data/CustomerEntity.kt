/*
 * Room row for a customer with contact details and Long balance, credit, loyalty and spend totals
 * starting at zero.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indices are non-unique, so customers may share a mobile or tax number.
 */
@Entity(tableName = "customers", indices = [Index("mobile"), Index("taxNumber")])
data class CustomerEntity(
    @PrimaryKey val id: String,
    val number: String,
    val name: String,
    val mobile: String? = null,
    val taxNumber: String? = null,
    val address: String? = null,
    val currentBalanceMinor: Long = 0,
    val creditLimitMinor: Long = 0,
    val loyaltyBalanceMinor: Long = 0,
    val loyaltyPoints: Long = 0,
    val lifetimeSpendMinor: Long = 0,
    val isActive: Boolean = true,
)
