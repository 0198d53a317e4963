/*
 * Tracks cash-register sessions by uuid, each with an open/closed/cancelled status and a separate
 * sync status. Local edits set the sync status to PENDING_CREATE or PENDING_UPDATE; markSynced and
 * markError then record how the upload went. The two authoritative close queries shut open
 * sessions and mark them SYNCED directly. getOpen looks up the current session for a store and
 * day, so those closes decide what it can return afterwards.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CashSessionDao {
    /**
     * openDate is ordered as text, so the newest day comes first only if its format sorts
     * lexicographically; the default returns at most 50 rows.
     */
    @Query("SELECT * FROM cash_sessions ORDER BY openDate DESC, openedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 50): Flow<List<CashSessionEntity>>

    /**
     * openDate must match exactly as text. If several sessions are open, the most recently opened
     * wins.
     */
    @Query("SELECT * FROM cash_sessions WHERE storeId=:storeId AND openDate=:openDate AND status='OPEN' ORDER BY openedAt DESC LIMIT 1")
    suspend fun getOpen(storeId: Long, openDate: String): CashSessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CashSessionEntity)

    /**
     * Leaves status alone, so a session closed before its opening synced stays closed.
     */
    @Query("UPDATE cash_sessions SET syncStatus='SYNCED',syncError=null,serverId=:serverId WHERE uuid=:uuid")
    suspend fun markSynced(uuid: String, serverId: Long)

    /**
     * Only the sync fields change; status and serverId keep their values.
     */
    @Query("UPDATE cash_sessions SET syncStatus='ERROR',syncError=:error WHERE uuid=:uuid")
    suspend fun markError(uuid: String, error: String)

    /**
     * Clears all closing fields and requeues the session as PENDING_CREATE.
     */
    @Query("UPDATE cash_sessions SET status='OPEN',closedAt=null,closedBy=null,expectedAmount=null,closingAmount=null,differenceAmount=null,closingNotes='',syncStatus='PENDING_CREATE',syncError=null WHERE uuid=:uuid")
    suspend fun reopen(uuid: String)

    /**
     * Deletes by uuid alone, whatever the status or sync state of the row.
     */
    @Query("DELETE FROM cash_sessions WHERE uuid=:uuid")
    suspend fun delete(uuid: String)

    /**
     * Every open session of the store is closed without a sync round trip. closedAt is set, but
     * amounts and closedBy are left as they were.
     */
    @Query("UPDATE cash_sessions SET status='CLOSED',syncStatus='SYNCED',syncError=null,closedAt=:closedAt WHERE storeId=:storeId AND status='OPEN'")
    suspend fun closeAllOpenSessionsAuthoritative(storeId: Long, closedAt: Long)

    /**
     * Same as above but keeps exceptUuid open, so after this getOpen can only return that session
     * for the store.
     */
    @Query("UPDATE cash_sessions SET status='CLOSED',syncStatus='SYNCED',syncError=null,closedAt=:closedAt WHERE storeId=:storeId AND status='OPEN' AND uuid != :exceptUuid")
    suspend fun closeOtherOpenSessionsAuthoritative(storeId: Long, exceptUuid: String, closedAt: Long)

    /**
     * The reason is kept in syncError. PENDING_UPDATE queues the cancellation to be sent like
     * other local edits.
     */
    @Query("UPDATE cash_sessions SET syncStatus='PENDING_UPDATE',status='CANCELLED',syncError=:reason WHERE uuid=:uuid")
    suspend fun markCancelled(uuid: String, reason: String)
}
