/*
 * Room entity for the single FiscalConfig row, whose id defaults to "device" to match the fixed id
 * that FiscalDao queries use.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * unitId gets a fresh random UUID each time it is built, so only the value in the first stored row
 * lasts.
 */
@Entity(tableName = "fiscal_config")
data class FiscalConfigEntity(
    @PrimaryKey
    val id: String = "device",

    val activeMode: String = "NORMAL",

    val requestedMode: String = "NORMAL",

    val minimumMode: String = "NORMAL",

    val unitId: String = UUID.randomUUID().toString(),

    val sellerName: String = "",

    val vatNumber: String = "",

    val address: String = "",

    val sellerIdentifier: String = "",

    val eligibilityConfirmed: Boolean = false
)
