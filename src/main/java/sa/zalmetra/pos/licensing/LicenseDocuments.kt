/*
 * Defines listing, creating, writing, reading and deleting license documents addressed by Uri
 * under a folder.
 */
package sa.zalmetra.pos.licensing

import android.net.Uri
import java.io.FileNotFoundException

interface LicenseDocuments {
    fun list(folder: Uri): List<LicenseDocument>
    fun create(folder: Uri, name: String): Uri
    fun write(uri: Uri, bytes: ByteArray)
    /**
     * The return type is nullable, so callers must handle a missing result.
     */
    fun read(uri: Uri): ByteArray?
    @Throws(FileNotFoundException::class)
    fun delete(uri: Uri)
}
