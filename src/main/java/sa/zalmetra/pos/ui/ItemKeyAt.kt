/*
 * Maps a list index to the key of the item there.
 */
package sa.zalmetra.pos.ui

@Suppress("ktlint:standard:function-naming")
class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
