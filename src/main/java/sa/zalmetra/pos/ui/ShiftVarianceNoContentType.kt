/*
 * A content-type function that returns null for every item it is given.
 */
package sa.zalmetra.pos.ui

private object ShiftVarianceNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(v1: Any?): Nothing? = null
}
