package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductVariantDao {
    @Query("SELECT * FROM product_variants ORDER BY productId, name")
    fun observeAll(): Flow<List<ProductVariantEntity>>

    @Query("SELECT * FROM product_variants WHERE productId = :productId ORDER BY name")
    suspend fun byProduct(productId: Long): List<ProductVariantEntity>

    @Query("SELECT * FROM product_variants WHERE barcode = :barcode LIMIT 1")
    suspend fun getByBarcode(barcode: String): ProductVariantEntity?

    @Query("SELECT * FROM product_variants WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ProductVariantEntity?

    @Query("SELECT * FROM product_variants WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<ProductVariantEntity>

    /**
     * REPLACE overwrites any row with the same id, including its pending delta.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ProductVariantEntity>)

    /**
     * Only synced rows (no pending delta) are removed, so variants with pending stock are kept.
     */
    @Query("DELETE FROM product_variants WHERE pendingStockDelta = 0 AND productId IN (:productIds)")
    suspend fun deleteSyncedForProducts(productIds: List<Long>)

    @Query(
        """UPDATE product_variants
           SET pendingStockDelta = pendingStockDelta + :delta
           WHERE id = :variantId""",
    )
    /**
     * Adds to the current delta, so calls accumulate: -1.0 then -2.0 leaves -3.0. A row with a
     * pending delta is kept by deleteSyncedForProducts. An unknown id changes nothing.
     */
    suspend fun addPendingDelta(variantId: Long, delta: Double)

    @Query("DELETE FROM product_variants WHERE productId IN (SELECT id FROM products WHERE storeId != :storeId)")
    suspend fun deleteOtherStores(storeId: Long)

    @Query("DELETE FROM product_variants")
    suspend fun clear()
}
