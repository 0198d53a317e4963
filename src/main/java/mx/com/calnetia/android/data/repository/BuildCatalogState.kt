/*
 * Bundles catalog query results into one CatalogState, passing each list through unchanged except
 * categories, which are reduced to their names.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.CategoryEntity
import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity

internal suspend fun PosRepository.buildCatalogState(
    products: List<ProductEntity>,
    variants: List<ProductVariantEntity>,
    categories: List<CategoryEntity>,
    clients: List<ClientEntity>,
    allCart: List<CartItemEntity>
): PosRepository.CatalogState {
    // Category order and duplicates are kept, so two entities with the same name yield that name
    // twice; an empty list gives no categories.
    return PosRepository.CatalogState(
        products = products,
        variants = variants,
        categories = categories.map { it.name },
        clients = clients,
        allCart = allCart
    )
}
