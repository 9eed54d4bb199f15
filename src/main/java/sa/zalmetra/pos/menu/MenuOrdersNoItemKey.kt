/*
 * A lambda ignoring its argument and always returning null.
 */
package sa.zalmetra.pos.menu

/**
 * Lambda that returns null for every order; the lists' default content type.
 */
internal object MenuOrdersNoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
