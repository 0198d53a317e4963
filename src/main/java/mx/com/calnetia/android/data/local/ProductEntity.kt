package mx.com.calnetia.android.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The barcode, name and category_id indices serve lookups on those columns. Barcode has no unique
 * constraint, so two products may share one.
 */
@Entity(
    tableName = "products",
    indices = [Index("barcode"), Index("name"), Index("category_id")],
)
/**
 * Stock is kept as the last server value plus a locally accumulated delta, both overall and for
 * the ambient and cold splits. For example, server_stock 10.0 with pending_stock_delta -2.0 gives
 * 8.0.
 */
data class ProductEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "store_id") val storeId: Long,
    val name: String,
    val sku: String = "",
    val barcode: String = "",
    @ColumnInfo(name = "category_id") val categoryId: Long? = null,
    @ColumnInfo(name = "category_name") val categoryName: String = "Sin categoría",
    val unit: String = "piece",
    @ColumnInfo(name = "server_stock") val serverStock: Double = 0.0,
    @ColumnInfo(name = "pending_stock_delta") val pendingStockDelta: Double = 0.0,
    val cost: Double = 0.0,
    val price: Double = 0.0,
    @ColumnInfo(name = "low_stock_threshold") val lowStockThreshold: Double = 3.0,
    @ColumnInfo(name = "image_url") val imageUrl: String = "",
    @ColumnInfo(name = "sold_quantity") val soldQuantity: Double = 0.0,
    @ColumnInfo(name = "wholesale_enabled") val wholesaleEnabled: Boolean = false,
    @ColumnInfo(name = "wholesale_min_qty") val wholesaleMinQty: Double = 0.0,
    @ColumnInfo(name = "wholesale_price") val wholesalePrice: Double = 0.0,
    @ColumnInfo(name = "has_imei") val hasImei: Boolean = false,
    @ColumnInfo(name = "is_active") val isActive: Boolean = true,
    @ColumnInfo(name = "is_deleted") val isDeleted: Boolean = false,
    @ColumnInfo(name = "updated_at") val updatedAt: String = "",
    @ColumnInfo(name = "temperature_enabled") val temperatureEnabled: Boolean = false,
    @ColumnInfo(name = "ambient_server_stock") val ambientServerStock: Double = 0.0,
    @ColumnInfo(name = "ambient_pending_delta") val ambientPendingDelta: Double = 0.0,
    @ColumnInfo(name = "cold_server_stock") val coldServerStock: Double = 0.0,
    @ColumnInfo(name = "cold_pending_delta") val coldPendingDelta: Double = 0.0,
    @ColumnInfo(name = "cold_price") val coldPrice: Double = 0.0,
    @ColumnInfo(name = "cold_minimum") val coldMinimum: Double = 0.0,
)
