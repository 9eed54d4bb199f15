/*
 * Adapts a per-order content-type function into an index-based lookup over a fixed order list.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

/**
 * Maps a `LazyColumn` item index to the content type of the order at that index in
 * [items], computed by [contentType].
 */
internal class MenuOrdersItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw from the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
