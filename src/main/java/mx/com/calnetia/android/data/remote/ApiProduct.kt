package mx.com.calnetia.android.data.remote

/**
 * Representación de un producto tal como llega del backend.
 */
data class ApiProduct(
    val id: Long,
    val storeId: Long,
    val name: String,
    val sku: String = "",
    val barcode: String = "",
    val categoryId: Long? = null,
    val categoryName: String = "Sin categoría",
    val unit: String = "piece",
    val stock: Double = 0.0,
    val cost: Double = 0.0,
    val price: Double = 0.0,
    val lowStockThreshold: Double = 3.0,
    val imageUrl: String = "",
    val soldQuantity: Double = 0.0,
    val wholesaleEnabled: Boolean = false,
    val wholesaleMinQty: Double = 0.0,
    val wholesalePrice: Double = 0.0,
    val hasImei: Boolean = false,
    val isActive: Boolean = true,
    val isDeleted: Boolean = false,
    val updatedAt: String = "",
    val temperatureEnabled: Boolean = false,
    val ambient: ApiProductState? = null,
    val cold: ApiProductState? = null,
    val variants: List<ApiProductVariant> = emptyList(),
    val requiresSelection: Boolean = false,
)
