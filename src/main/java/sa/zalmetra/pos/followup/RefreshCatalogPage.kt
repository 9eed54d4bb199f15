/*
 * Applies one catalog page, then advances the branch's stored cursor and the caller's cursor to
 * the page's last seq.
 */
package sa.zalmetra.pos.followup

import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.jvm.internal.Ref
import org.json.JSONArray

private suspend fun refreshCatalogPage(
    workspace: CustomerWorkspace,
    branch: String,
    items: JSONArray,
    after: Ref.LongRef,
    sql: SupportSQLiteDatabase
) {
    WorkspaceCatalog.applyPage(workspace.app.database, branch, items)
    if (items.length() > 0) {
        val upper = items.getJSONObject(items.length() - 1).getLong("seq")
        // Seq must strictly increase: cursor 40 with a last seq of 55 passes, while an equal or
        // lower seq throws.
        check(upper > after.element)
        sql.execSQL(
            "UPDATE workspace_catalog_state SET cursor=? WHERE branch=?",
            arrayOf<Any>(upper, branch)
        )
        after.element = upper
    }
}
