package sa.zalmetra.pos.ui

/**
 * Returns null for any argument and ignores the argument entirely.
 */
object NullItemLambda11 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
