/*
 * Reads an imported file via readBounded with limit 1024, decoding the result as UTF-8.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.net.Uri
import sa.zalmetra.license.readBounded

internal fun readImportedText(context: Context, uri: Uri): String =
    context.contentResolver.openInputStream(uri).use { input ->
        input!!.readBounded(1024).toString(Charsets.UTF_8)
    }
