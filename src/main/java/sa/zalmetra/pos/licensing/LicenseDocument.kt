/*
 * Pairs a document's Uri with its name.
 */
package sa.zalmetra.pos.licensing

import android.net.Uri

data class LicenseDocument(val uri: Uri, val name: String)
