/*
 * Room table of product variants, each tied to a product row through productId. Stock is stored as
 * two separate values, serverStock and pendingStockDelta. Indices let lookups by product, barcode
 * or sku avoid full scans.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * With CASCADE, deleting a product row also deletes its variants, and inserting a variant whose
 * productId matches no product fails the foreign key check.
 */
@Entity(
    tableName = "product_variants",
    foreignKeys = [
        ForeignKey(
            entity = ProductEntity::class,
            parentColumns = ["id"],
            childColumns = ["productId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("productId"), Index("barcode"), Index("sku")],
)
data class ProductVariantEntity(
    @PrimaryKey val id: Long,
    val productId: Long,
    val name: String,
    val sku: String = "",
    val barcode: String = "",
    val price: Double = 0.0,
    val cost: Double = 0.0,
    val serverStock: Double = 0.0,
    val pendingStockDelta: Double = 0.0,
    val isActive: Boolean = true,
)
