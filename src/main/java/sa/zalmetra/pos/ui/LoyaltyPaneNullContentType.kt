/*
 * A content-type function for lazy lists that returns null for every item.
 */
package sa.zalmetra.pos.ui

private object LoyaltyPaneNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
