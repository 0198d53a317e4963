/*
 * Room DAO over cash_withdrawals_local: rows are written with upsert, then moved between sync
 * states or deleted by uuid, and summed per store from a given timestamp.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CashWithdrawalDao {
    /**
     * COALESCE returns 0 instead of null when nothing matches; FAILED and CANCELLED rows are
     * excluded, PENDING ones still count.
     */
    @Query("SELECT COALESCE(SUM(amount), 0) FROM cash_withdrawals_local " +
            "WHERE storeId = :storeId AND createdAt >= :since AND syncStatus NOT IN ('FAILED', 'CANCELLED')")
    suspend fun totalSince(storeId: Long, since: Long): Double

    /**
     * REPLACE means a second upsert with the same uuid overwrites the whole row, including a
     * syncStatus set earlier.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CashWithdrawalEntity)

    /**
     * Once a row is FAILED, totalSince stops counting its amount.
     */
    @Query("UPDATE cash_withdrawals_local SET syncStatus = 'FAILED', syncError = :error WHERE uuid = :uuid")
    suspend fun markError(uuid: String, error: String?)

    @Query("DELETE FROM cash_withdrawals_local WHERE uuid = :uuid")
    suspend fun delete(uuid: String)

    /**
     * Clears syncError and stores the server id; each of the three updates matches no row, and
     * changes nothing, if the uuid is absent.
     */
    @Query("UPDATE cash_withdrawals_local SET syncStatus = 'SYNCED', syncError = NULL, serverId = :serverId WHERE uuid = :uuid")
    suspend fun markSynced(uuid: String, serverId: Long)

    @Query("UPDATE cash_withdrawals_local SET syncStatus = 'CANCELLED', syncError = :reason WHERE uuid = :uuid")
    suspend fun markCancelled(uuid: String, reason: String?)
}
