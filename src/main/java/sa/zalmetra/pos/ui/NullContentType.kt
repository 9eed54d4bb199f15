/*
 * A singleton function that returns null for any argument.
 */
package sa.zalmetra.pos.ui

// Default content type for list items: no content type.
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(type: Any?): Nothing? = null
}
