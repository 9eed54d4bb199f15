/*
 * Links a document id to a target id with a kind and amount.
 */
package sa.zalmetra.pos.fiscal

data class FiscalEffectEntity(
    val id: String,
    val documentId: String,
    val kind: String,
    val targetId: String,
    val amount: Long,
)
