/*
 * Points a local product's photo at a downloaded image file, then marks the remote photo row with
 * that digest as ready.
 */
package sa.zalmetra.pos.followup

import android.net.Uri
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File

private suspend fun refreshProductImage(
    workspace: CustomerWorkspace,
    local: String,
    image: File,
    digest: String,
    sql: SupportSQLiteDatabase,
    remote: String
) {
    val product = workspace.app.database.catalogDao().findProduct(local)
        ?: error("الصنف غير موجود")
    // The digest goes in a v query parameter, so a new image yields a different URI string.
    val photo = Uri.fromFile(image).buildUpon().appendQueryParameter("v", digest).build().toString()
    workspace.app.database.catalogDao().updateProduct(
        product.copy(photoUri = photo, updatedAtEpochMillis = System.currentTimeMillis())
    )
    sql.execSQL(
        "UPDATE workspace_photos SET ready=1 WHERE product=? AND digest=?",
        arrayOf<Any>(remote, digest)
    )
}
