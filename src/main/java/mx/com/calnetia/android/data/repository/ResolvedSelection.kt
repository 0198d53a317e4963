package mx.com.calnetia.android.data.repository

/**
 * What a cart line resolves to: its key, name, barcode, price, cost and the stock it may use.
 */
internal data class ResolvedSelection(
    val lineKey: String,
    val variantId: Long?,
    val inventoryState: String,
    val name: String,
    val barcode: String,
    val price: Double,
    val cost: Double,
    val available: Double
)
