/*
 * Sends only "menu-bridge.db" lookups to the candidate file, so code using this context opens that
 * file instead.
 */
package sa.zalmetra.pos.backup

import android.content.Context
import android.content.ContextWrapper
import java.io.File

class PendingRestoreContext(context: Context, private val candidateMenu: File) : ContextWrapper(context) {
    override fun getDatabasePath(name: String): File =
        if (name == "menu-bridge.db") candidateMenu else super.getDatabasePath(name)
}
