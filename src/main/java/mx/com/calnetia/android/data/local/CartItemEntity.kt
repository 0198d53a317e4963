/*
 * Holds one cart line per (ticketId, lineKey): the product, its optional variant and inventory
 * state, plus name, price and quantity copied in. addedAt defaults to creation time in
 * milliseconds.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "cart_items", primaryKeys = ["ticketId", "lineKey"], indices = [Index("ticketId"), Index("productId"), Index("variantId"), Index("addedAt")])
data class CartItemEntity(
    val ticketId: String,
    val lineKey: String,
    val productId: Long,
    val variantId: Long? = null,
    val inventoryState: String = "ambient",
    val name: String,
    val barcode: String,
    val unit: String,
    val price: Double,
    val quantity: Double,
    val imageUrl: String,
    val addedAt: Long = System.currentTimeMillis()
)
