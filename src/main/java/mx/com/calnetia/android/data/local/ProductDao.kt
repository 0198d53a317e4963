/*
 * Room data access for the products table: a Flow observes the whole table, while suspend queries
 * insert rows, look them up by id, barcode or SKU, and adjust stock. Server stock is overwritten
 * in one step, whereas pending deltas accumulate through additive updates that availableStock and
 * the zone extensions add to server stock.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {
    // Products of every store; PosUiState.storeProducts keeps the selected store's
    @Query("""
        SELECT * FROM products
        ORDER BY name ASC
        """)
    /**
     * Room re-emits when products change.
     */
    fun observeAll(): Flow<List<ProductEntity>>

    /**
     * REPLACE deletes and reinserts rows whose id already exists, so an incoming item overwrites
     * every column, pending deltas included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ProductEntity>)

    /**
     * Matches the scanned value against either barcode or SKU within one store.
     */
    @Query("SELECT * FROM products WHERE (barcode = :barcode OR sku = :barcode) AND storeId = :storeId LIMIT 1")
    suspend fun getByBarcode(storeId: Long, barcode: String): ProductEntity?

    @Query("SELECT * FROM products WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ProductEntity?

    @Query("SELECT * FROM products WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<ProductEntity>

    @Query("UPDATE products SET serverStock=:serverStock, updatedAt=:updatedAt WHERE id=:productId")
    suspend fun setServerStock(productId: Long, serverStock: Double, updatedAt: String)

    /**
     * The addition runs inside one UPDATE rather than a read then write, so repeated calls all
     * accumulate, e.g. 5 plus -2 leaves 3.
     */
    @Query("UPDATE products SET pendingStockDelta = pendingStockDelta + :delta WHERE id=:productId")
    suspend fun addPendingDelta(productId: Long, delta: Double)

    @Query("UPDATE products SET ambientPendingDelta = ambientPendingDelta + :delta WHERE id=:productId")
    suspend fun addAmbientPendingDelta(productId: Long, delta: Double)

    @Query("UPDATE products SET coldPendingDelta = coldPendingDelta + :delta WHERE id=:productId")
    suspend fun addColdPendingDelta(productId: Long, delta: Double)

    @Query("SELECT COUNT(*) FROM products")
    suspend fun count(): Int

    @Query("DELETE FROM products")
    suspend fun clear()

    /**
     * Removes every product outside storeId, leaving only that store's rows.
     */
    @Query("DELETE FROM products WHERE storeId <> :storeId")
    suspend fun deleteOtherStores(storeId: Long)
}
