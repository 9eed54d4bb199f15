/*
 * Holds a supplier's identity and contact details, and a new supplier defaults to zero balance and
 * active.
 */
package sa.zalmetra.pos.data

data class SupplierEntity(
    val id: String, val number: String, val name: String,
    val mobile: String? = null, val taxNumber: String? = null, val address: String? = null,
    val currentBalanceMinor: Long = 0, val isActive: Boolean = true
)
