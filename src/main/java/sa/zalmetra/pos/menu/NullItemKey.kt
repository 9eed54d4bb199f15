/*
 * A single shared object, so every list gets the same function instance.
 */
package sa.zalmetra.pos.menu

// Default content type for list items: every item maps to null.
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
