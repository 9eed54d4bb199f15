/*
 * Records one audited user action on an entity, with optional before and after JSON snapshots;
 * createdAtUtc defaults to the current epoch milliseconds.
 */
package sa.zalmetra.pos.data

data class AuditLogEntity(
    val id: String,
    val action: String,
    val entityType: String,
    val entityId: String,
    val userId: String,
    val summary: String,
    val beforeJson: String? = null,
    val afterJson: String? = null,
    val createdAtUtc: Long = System.currentTimeMillis(),
)
