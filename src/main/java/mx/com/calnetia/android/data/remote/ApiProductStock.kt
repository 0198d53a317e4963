/*
 * Pairs a productId with its stock level, plus an acknowledged quantity and update time that
 * default to zero and empty.
 */
package mx.com.calnetia.android.data.remote

data class ApiProductStock(
    val productId: Long,
    val stock: Double,
    val acknowledgedQuantity: Double = 0.0,
    val updatedAt: String = "",
)
