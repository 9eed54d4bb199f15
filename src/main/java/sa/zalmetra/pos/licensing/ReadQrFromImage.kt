/*
 * Returns the text QrImageReader reads from the image at the URI.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.net.Uri
import sa.zalmetra.pos.security.QrImageReader

internal fun readQrFromImage(context: Context, uri: Uri): String =
    QrImageReader.read(context, uri)
