/*
 * Builds a loaded catalog state that hides categories not for sale and the products in them.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.domain.CartItem

private fun catalogState(
    categories: List<CategoryEntity>,
    products: List<ProductEntity>,
    cart: List<CartItem>,
    searchName: String?,
    searchBarcode: String,
): PosUiState = PosUiState(
    categories = categories.filter { it.forSale },
    products = products.filterNot { it.categoryId in categories.filterNot { category -> category.forSale }.map { category -> category.id }.toSet() },
    cart = cart,
    searchName = searchName,
    searchBarcode = searchBarcode,
    catalogLoaded = true
)
