/*
 * Item key function that ignores its item and always returns null.
 */
package sa.zalmetra.pos.ui

@Suppress("ktlint:standard:function-naming")
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
