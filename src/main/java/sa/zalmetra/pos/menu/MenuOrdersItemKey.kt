/*
 * Adapts a per-order key function into an index-based lookup over a fixed order list.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

/**
 * Maps a `LazyColumn` item index to the key of the order at that index in [items],
 * computed by [key].
 */
internal class MenuOrdersItemKey(
    private val key: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw from the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
