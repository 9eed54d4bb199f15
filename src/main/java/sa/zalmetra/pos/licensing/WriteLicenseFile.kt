/*
 * Writes exported license bytes to a content URI and closes the stream.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.net.Uri

internal fun writeLicenseFile(context: Context, uri: Uri, manager: ActivationManager) {
    context.contentResolver.openOutputStream(uri).use { it!!.write(manager.export()) }
}
