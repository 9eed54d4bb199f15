/*
 * Derives product and category display names from nameAr and nameEn through localizedName.
 */
package sa.zalmetra.pos.data

import sa.zalmetra.shared.localizedName

val ProductEntity.displayName: String
    get() = localizedName(nameAr, nameEn)

val CategoryEntity.displayName: String
    get() = localizedName(nameAr, nameEn)
