/*
 * Gives null as the content type for every item passed to it.
 */
package sa.zalmetra.pos.ui

private object AltNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
