package sa.zalmetra.pos.ui

/**
 * Maps a list index to the key lambda's result for that item.
 */
class ItemKey11(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = key(items[index])
}
