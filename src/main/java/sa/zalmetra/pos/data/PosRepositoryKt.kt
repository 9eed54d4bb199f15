/*
 * Builds the seller FiscalParty from a stored FiscalConfigEntity.
 */
package sa.zalmetra.pos.data

import sa.zalmetra.pos.fiscal.FiscalParty

// Seller party taken from the stored fiscal config, identified by its commercial registration number.
fun phaseOneSeller(config: FiscalConfigEntity): FiscalParty {
    // The scheme is always "CRN", so sellerIdentifier always fills the identifier field.
    return FiscalParty(
        nameAr = config.sellerName,
        vatNumber = config.vatNumber,
        street = config.address,
        identifierScheme = "CRN",
        identifier = config.sellerIdentifier
    )
}
