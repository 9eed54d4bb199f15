/*
 * Contract for storing the backup key, reading it back and reporting its tag.
 */
package sa.zalmetra.pos.backup

interface CloudBackupKeys {
    fun tag(): String
    fun save(key: ByteArray)
    fun read(): ByteArray
}
