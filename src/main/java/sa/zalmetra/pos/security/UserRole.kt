/*
 * The built-in roles a user can hold. code is the text stored in UserEntity.role and the key of
 * AccessControl.roleDefaults.
 */
package sa.zalmetra.pos.security

enum class UserRole(val code: String) {
    ADMIN("ADMIN"),
    MANAGER("MANAGER"),
    CASHIER("CASHIER"),
    ACCOUNTANT("ACCOUNTANT"),
    KITCHEN("KITCHEN"),
}
