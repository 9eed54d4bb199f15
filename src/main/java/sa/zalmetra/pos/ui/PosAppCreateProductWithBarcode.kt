/*
 * Suspends while forwarding seven positional arguments unchanged to the view model's
 * createProductWithBarcode; it takes the same leading six as the plain product creator plus a
 * seventh string.
 */
package sa.zalmetra.pos.ui

internal class PosAppCreateProductWithBarcode(private val viewModel: PosViewModel) :
    suspend (String, Long, Long, String?, String?, String, String?) -> Unit {
    override suspend fun invoke(
        p0: String,
        p1: Long,
        p2: Long,
        p3: String?,
        p4: String?,
        p5: String,
        p6: String?,
    ) {
        viewModel.createProductWithBarcode(p0, p1, p2, p3, p4, p5, p6)
    }
}
