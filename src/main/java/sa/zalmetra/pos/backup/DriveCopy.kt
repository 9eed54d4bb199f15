/*
 * Metadata for one backup copy, including owner, device, key tag, hash and size.
 */
package sa.zalmetra.pos.backup

data class DriveCopy(
    val id: String,
    val name: String,
    val owner: String,
    val device: String,
    val keyTag: String,
    val hash: String,
    val bytes: Long,
    val created: Long,
    val verified: Boolean,
)
