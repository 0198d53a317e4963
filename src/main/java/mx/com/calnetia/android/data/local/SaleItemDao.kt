/*
 * Writes, reads and deletes the line items of a sale, keyed by saleUuid. insertAll replaces any
 * rows whose keys conflict.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SaleItemDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<SaleItemEntity>)

    @Query("SELECT * FROM sale_items WHERE saleUuid = :saleUuid")
    suspend fun bySale(saleUuid: String): List<SaleItemEntity>

    /**
     * This removes every item of that sale.
     */
    @Query("DELETE FROM sale_items WHERE saleUuid = :saleUuid")
    suspend fun deleteBySale(saleUuid: String)
}
