/*
 * Room table row holding the store's name, branch, tax and contact details plus receipt layout
 * settings, all with defaults so it can be built with no arguments.
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import sa.zalmetra.shared.tr

/**
 * Key defaults to "default"; receiptFields is one comma-separated string of tokens, not a list
 * column.
 */
@Entity(tableName = "company_profile")
data class CompanyProfileEntity(
    @PrimaryKey val id: String = "default",
    val companyName: String = "SMCO POS",
    val branchName: String = tr("الفرع الرئيسي"),
    val taxNumber: String = "",
    val phone: String = "",
    val address: String = "",
    val receiptFooter: String = tr("شكرًا لزيارتكم"),
    val logoUri: String? = null,
    val logoWidthPercent: Int = 60,
    val receiptFields: String = "LOGO,BRANCH,ADDRESS,PHONE,TAX,PAYMENTS,FOOTER,LOYALTY",
    val dailyOrderLabel: String = "",
    val diningLocations: String = "",
    val serviceTypesJson: String = "",
    val commercialRegistration: String = "",
    val businessActivity: String = "UNSPECIFIED",
)
