/*
 * Room access to the sales table. It offers a live list of recent sales, lookup and upsert by
 * uuid, and status updates that move a sale out of PENDING into SYNCED, ERROR or CANCELLED.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SaleDao {
    /**
     * The Flow emits again whenever the sales table changes, with the newest sale first.
     */
    @Query("SELECT * FROM sales ORDER BY createdAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 100): Flow<List<SaleEntity>>

    @Query("SELECT * FROM sales WHERE uuid = :uuid")
    suspend fun get(uuid: String): SaleEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(sale: SaleEntity)

    /**
     * This also clears any error left by an earlier failed attempt.
     */
    @Query("UPDATE sales SET syncStatus = 'SYNCED', syncError = NULL, serverId = :serverId WHERE uuid = :uuid")
    suspend fun markSynced(uuid: String, serverId: Long)

    @Query("UPDATE sales SET syncStatus = 'ERROR', syncError = :error WHERE uuid = :uuid")
    suspend fun markError(uuid: String, error: String)

    @Query("UPDATE sales SET syncStatus = 'CANCELLED', syncError = :reason WHERE uuid = :uuid")
    suspend fun markCancelled(uuid: String, reason: String)

    @Query("DELETE FROM sales WHERE uuid = :uuid")
    suspend fun delete(uuid: String)

    /**
     * Only rows whose paymentMethod is exactly 'Efectivo' count, and PENDING and ERROR sales are
     * included. COALESCE returns 0 rather than NULL when nothing matches.
     */
    @Query("SELECT COALESCE(SUM(total), 0) FROM sales WHERE storeId = :storeId " +
        "AND paymentMethod IN ('Efectivo') " +
        "AND createdAt >= :since AND syncStatus != 'CANCELLED'")
    suspend fun cashTotalSince(storeId: Long, since: Long): Double
}
