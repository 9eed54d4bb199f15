/*
 * Single loyalty settings row keyed by "default" and disabled by default; rewardRateBasisPoints of
 * 100 means 1%, and the Minor fields hold amounts in minor units.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "loyalty_config")
data class LoyaltyConfigEntity(
    @PrimaryKey val id: String = "default",
    val isEnabled: Boolean = false,
    val rewardRateBasisPoints: Int = 100,
    val mode: String = "SPEND",
    val spendThresholdMinor: Long = 10_000,
    val invoiceThreshold: Int = 10,
    val minimumInvoiceMinor: Long = 1_000,
    val rewardPoints: Long = 10,
    val pointValueMinor: Long = 100,
    val programId: String = "initial"
)
