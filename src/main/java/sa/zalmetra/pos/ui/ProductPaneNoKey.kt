/*
 * Key function that returns null for every item, whatever that item is.
 */
package sa.zalmetra.pos.ui

internal object ProductPaneNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
