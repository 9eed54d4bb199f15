/*
 * Suspending operations on Google Drive backup copies: identity, listing, lookup, reserving an id,
 * opening an upload session, uploading, marking verified, downloading and deleting.
 */
package sa.zalmetra.pos.backup

import java.io.File
import java.io.IOException
import org.json.JSONException

interface DriveBackupApi {
    suspend fun identity(): DriveIdentity
    suspend fun list(): List<DriveCopy>
    suspend fun find(id: String): DriveCopy?
    suspend fun reserveId(): String
    suspend fun begin(copy: DriveCopy): String
    suspend fun upload(session: String, file: File): Boolean
    suspend fun markVerified(copy: DriveCopy)
    suspend fun download(id: String, file: File)
    /**
     * Only delete declares its IOException and JSONException for Java callers.
     */
    @Throws(IOException::class, JSONException::class)
    suspend fun delete(id: String)
}
