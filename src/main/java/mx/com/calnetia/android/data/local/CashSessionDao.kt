package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CashSessionDao {
    @Query("SELECT * FROM cash_sessions_local ORDER BY openDate DESC LIMIT :limit")
    fun observeRecent(limit: Int = 50): Flow<List<CashSessionEntity>>

    /**
     * openDate must match exactly as text. If several sessions are open, the most recently updated
     * wins.
     */
    @Query("SELECT * FROM cash_sessions_local WHERE storeId=:storeId AND openDate=:openDate AND status='open' ORDER BY updatedAt DESC LIMIT 1")
    suspend fun getOpen(storeId: Long, openDate: String): CashSessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CashSessionEntity)

    /**
     * Also forces status back to 'open'. Timestamps are strftime seconds times 1000, i.e. epoch
     * milliseconds.
     */
    @Query("UPDATE cash_sessions_local SET syncStatus='SYNCED',syncError=null,serverId=:serverId,status='open',updatedAt=strftime('%s','now')*1000 WHERE uuid=:uuid")
    suspend fun markSynced(uuid: String, serverId: Long)

    @Query("UPDATE cash_sessions_local SET syncStatus='ERROR',syncError=:error,updatedAt=strftime('%s','now')*1000 WHERE uuid=:uuid")
    suspend fun markError(uuid: String, error: String)

    /**
     * Zeroes all closing totals and requeues the session as PENDING_CREATE.
     */
    @Query("UPDATE cash_sessions_local SET status='open',closeDate=null,closeTime=null,cashSale=0,cashWithdrawns=0,closingAmount=0,difference=0,syncStatus='PENDING_CREATE',syncError=null,updatedAt=strftime('%s','now')*1000 WHERE uuid=:uuid")
    suspend fun reopen(uuid: String)

    @Query("DELETE FROM cash_sessions_local WHERE uuid=:uuid")
    suspend fun delete(uuid: String)

    /**
     * Marks SYNCED directly, so nothing is queued. closedAt comes from the caller rather than the
     * device clock query.
     */
    @Query("UPDATE cash_sessions_local SET status='closed',syncStatus='SYNCED',syncError=null,updatedAt=:closedAt WHERE storeId=:storeId AND status='open'")
    suspend fun closeAllOpenSessionsAuthoritative(storeId: Long, closedAt: Long)

    /**
     * Same as above but leaves the session with exceptUuid open.
     */
    @Query("UPDATE cash_sessions_local SET status='closed',syncStatus='SYNCED',syncError=null,updatedAt=:closedAt WHERE storeId=:storeId AND status='open' AND uuid != :exceptUuid")
    suspend fun closeOtherOpenSessionsAuthoritative(storeId: Long, exceptUuid: String, closedAt: Long)

    /**
     * The cancel reason is stored in syncError and the row is queued as PENDING_UPDATE.
     */
    @Query("UPDATE cash_sessions_local SET syncStatus='PENDING_UPDATE',status='cancelled',syncError=:reason,updatedAt=strftime('%s','now')*1000 WHERE uuid=:uuid")
    suspend fun markCancelled(uuid: String, reason: String)
}
