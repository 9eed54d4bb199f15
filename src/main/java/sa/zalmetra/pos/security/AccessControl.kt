/*
 * Maps users and roles to AppPermission sets. roleDefaults gives each built-in role a fixed set.
 * permissions parses a user's stored comma-separated codes, and serialize writes the same format
 * back. Callers check each menu or button decision through has, which reparses the stored codes on
 * every call. Visibility restrictions are never part of the ADMIN or MANAGER defaults or the "*"
 * wildcard, so a user gets them only when their codes are listed explicitly.
 */
package sa.zalmetra.pos.security

import sa.zalmetra.pos.data.UserEntity

// ROLE: Define which user roles may see or change each operational area.
object AccessControl {
    // ROLE: Keep fixed defaults for the built-in roles users can select.
    val roleDefaults: Map<String, Set<AppPermission>> = mapOf(
        UserRole.ADMIN.code to (AppPermission.values().filterNot { it.isVisibilityRestriction() }).toSet(),
        UserRole.MANAGER.code to (AppPermission.values().filterNot {
            // MANAGER gets everything ADMIN gets except user management and fiscal diagnostics.
            it == AppPermission.USERS ||
                it == AppPermission.FISCAL_DIAGNOSTICS ||
                it.isVisibilityRestriction()
        }).toSet(),
        UserRole.CASHIER.code to setOf(AppPermission.SELL, AppPermission.SALES_HISTORY, AppPermission.REPRINT, AppPermission.PARTNERS, AppPermission.SHIFTS),
        UserRole.ACCOUNTANT.code to setOf(AppPermission.SALES_HISTORY, AppPermission.PURCHASES, AppPermission.PARTNERS, AppPermission.FINANCE, AppPermission.VOUCHER_RECEIPT, AppPermission.VOUCHER_PAYMENT, AppPermission.VOUCHER_EXPENSE, AppPermission.ACCOUNT_TRANSFER, AppPermission.REPORTS, AppPermission.BACKUP),
        // ROLE: KITCHEN gets no permissions.
        UserRole.KITCHEN.code to emptySet()
    )

    // ROLE: Map a voucher type to its specific permission.
    // CORE: The function fails on an unknown voucher type.
    fun voucherPermission(type: String): AppPermission =
        when (type) {
            "RECEIPT" -> AppPermission.VOUCHER_RECEIPT
            "PAYMENT" -> AppPermission.VOUCHER_PAYMENT
            "EXPENSE" -> AppPermission.VOUCHER_EXPENSE
            "TRANSFER" -> AppPermission.ACCOUNT_TRANSFER
            else -> error("Invalid voucher type")
        }

    // ROLE: Provide the fixed defaults for the selected registered-user role.
    // CORE: Unknown roles get no permissions.
    fun permissionsForRole(role: String): Set<AppPermission> =
        roleDefaults[role] ?: emptySet()

    // ROLE: Read the effective feature permissions of the current signed-in seat.
    // CORE: A null session has no permissions; "*" grants every non-visibility-restriction permission and unknown codes are skipped.
    fun permissions(user: UserEntity?): Set<AppPermission> {
        if (user == null) return emptySet()
        // The wildcard must be the whole trimmed value. A list that mixes "*" with other codes
        // goes on to the per-code parsing below instead.
        if (user.permissionsCsv.trim() == "*") return AppPermission.values()
            .filterNot { it.isVisibilityRestriction() }.toSet()
        // Each entry is trimmed and matched by exact code against the enum values; duplicate codes
        // collapse into one entry of the set.
        return user.permissionsCsv.split(',')
            .map { it.trim() }
            .mapNotNull { code -> AppPermission.values().firstOrNull { it.code == code } }
            .toSet()
    }

    // ROLE: Answer one menu or button decision from the current user instead of a role name.
    fun has(user: UserEntity?, permission: AppPermission): Boolean = permission in permissions(user)

    // ROLE: Save permissions as a comma-separated list of their codes.
    fun serialize(permissions: Set<AppPermission>): String =
        permissions.joinToString(",") { it.code }
}
