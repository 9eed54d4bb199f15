/*
 * Carries one account's opening, incoming, outgoing, closing and current amounts as Long values.
 */
package sa.zalmetra.pos.reporting

data class AccountMovement(
    val id: String,
    val name: String,
    val opening: Long,
    val incoming: Long,
    val outgoing: Long,
    val closing: Long,
    val current: Long,
)
