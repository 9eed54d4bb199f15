/*
 * Suspends while passing six arguments (a string, two Longs, then three strings) unchanged and in
 * position to the view model's createProduct.
 */
package sa.zalmetra.pos.ui

internal class PosAppCreateProduct(private val viewModel: PosViewModel) :
    suspend (String, Long, Long, String?, String?, String) -> Unit {
    override suspend fun invoke(p0: String, p1: Long, p2: Long, p3: String?, p4: String?, p5: String) {
        viewModel.createProduct(p0, p1, p2, p3, p4, p5)
    }
}
