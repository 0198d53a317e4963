package mx.com.calnetia.android.data.repository

/**
 * Top-level private, so only code in ResolvedSelection.kt can use it.
 */
private data class ResolvedSelection(
    val lineKey: String,
    val variantId: Long?,
    val inventoryState: String,
    val name: String,
    val barcode: String,
    val price: Double,
    val cost: Double,
    val available: Double
)
