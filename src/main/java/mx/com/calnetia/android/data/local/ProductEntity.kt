/*
 * Defines the Room row for the products table, one row per product tied to a store by storeId.
 * Stock is held as separate server and pending-delta fields, with a parallel ambient and cold pair
 * beside them, and nothing here combines them into one figure.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The barcode, name, categoryId and storeId indices serve lookups on those columns. Barcode has no unique
 * constraint, so two products may share one.
 */
@Entity(
    tableName = "products",
    indices = [Index("barcode"), Index("name"), Index("categoryId"), Index("storeId")],
)
/**
 * The id is a primary key the caller must supply, since autoGenerate is off. Every column except
 * id, storeId and name has a default, so a row can be built from those three alone.
 */
data class ProductEntity(
    @PrimaryKey val id: Long,
    val storeId: Long,
    val name: String,
    val sku: String = "",
    val barcode: String = "",
    val categoryId: Long? = null,
    val categoryName: String = "Sin categoría",
    val unit: String = "piece",
    val serverStock: Double = 0.0,
    val pendingStockDelta: Double = 0.0,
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
    val ambientServerStock: Double = 0.0,
    val ambientPendingDelta: Double = 0.0,
    val coldServerStock: Double = 0.0,
    val coldPendingDelta: Double = 0.0,
    val coldPrice: Double = 0.0,
    val coldMinimum: Double = 0.0,
)
