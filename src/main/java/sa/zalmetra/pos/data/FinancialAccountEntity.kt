/*
 * Room entity for the financial_accounts table, one row per account, keyed by a string id.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows no two rows to share the same number.
 */
@Entity(
    tableName = "financial_accounts",
    indices = [Index(value = ["number"], unique = true)],
)
data class FinancialAccountEntity(
    @PrimaryKey val id: String,
    val number: String,
    val name: String,
    val type: String,
    val balanceMinor: Long = 0L,
    val showOnDashboard: Boolean = true,
    val isSystem: Boolean = false,
    val isActive: Boolean = true,
)
