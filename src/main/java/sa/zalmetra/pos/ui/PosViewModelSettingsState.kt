/*
 * Assembles a SettingsBundle from four optional config rows, substituting default-constructed
 * entities so the bundle never holds null.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.LoyaltyConfigEntity
import sa.zalmetra.pos.data.TaxConfigEntity

/**
 * Example: with no stored tax row, the bundle gets TaxConfigEntity() while present rows pass
 * through unchanged.
 */
private fun settingsBundle(
    taxEntity: TaxConfigEntity?,
    loyaltyEntity: LoyaltyConfigEntity?,
    companyEntity: CompanyProfileEntity?,
    closingReportEntity: ClosingReportConfigEntity?
) = PosViewModel.SettingsBundle(
    taxEntity ?: TaxConfigEntity(),
    loyaltyEntity ?: LoyaltyConfigEntity(),
    companyEntity ?: CompanyProfileEntity(),
    closingReportEntity ?: ClosingReportConfigEntity()
)
