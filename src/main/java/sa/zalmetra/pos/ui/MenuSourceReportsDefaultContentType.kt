/*
 * A singleton function object, usable wherever an (Any?) -> Any? is expected.
 */
package sa.zalmetra.pos.ui

/** Default content type for report rows: every row shares the same (null) type. */
internal object MenuSourceReportsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
