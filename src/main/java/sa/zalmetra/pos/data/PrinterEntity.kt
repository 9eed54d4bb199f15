/*
 * Room row for one configured printer in the printers table. Only id, name, role, transport and
 * address must be given; every other column falls back to the default shown.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * fallbackPrinterId is a plain nullable id with no foreign key declared here, so nothing checks
 * that it names an existing printer.
 */
@Entity(tableName = "printers")
data class PrinterEntity(
    @PrimaryKey val id: String,
    val name: String,
    val role: String,
    val transport: String,
    val address: String,
    val port: Int = 9100,
    val paperWidthMm: Int = 80,
    val characterSet: String = "CP864",
    val templateId: String = "CLASSIC",
    val isEnabled: Boolean = true,
    val fallbackPrinterId: String? = null,
    val showPreparationPrices: Boolean = false,
    val profileId: String = "GENERIC",
    val cutMode: String = "DEFAULT",
    val drawerMode: String = "OFF",
    val autoOpenDrawer: Boolean = false,
    val receiptLanguage: String = "AR",
    val layoutJson: String = "{}"
)
