package mx.com.calnetia.android.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a sale also deletes its items through the cascade. The index on saleUuid keeps that
 * lookup and per-sale item queries from scanning the whole table.
 */
@Entity(
    tableName = "sale_items",
    foreignKeys = [ForeignKey(
        entity = SaleEntity::class,
        parentColumns = ["uuid"],
        childColumns = ["saleUuid"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("saleUuid"), Index("variantId")],
)
data class SaleItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val saleUuid: String,
    val productId: Long,
    val variantId: Long? = null,
    @ColumnInfo(defaultValue = "ambient") val inventoryState: String = "ambient",
    val itemName: String,
    val quantity: Double,
    val priceEach: Double,
    @ColumnInfo(name = "cost_each", defaultValue = "0") val costEach: Double = 0.0,
    @ColumnInfo(defaultValue = "") val imageUrl: String = "",
)
