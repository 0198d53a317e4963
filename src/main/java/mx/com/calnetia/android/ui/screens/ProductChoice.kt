/*
 * Bundles a product with an optional variant id, an inventory state defaulting to "ambient", and
 * an available quantity.
 */
package mx.com.calnetia.android.ui.screens

import mx.com.calnetia.android.data.local.ProductEntity

data class ProductChoice(
    val product: ProductEntity,
    val variantId: Long? = null,
    val inventoryState: String = "ambient",
    val available: Double,
)
