/*
 * Room access to the sync queue: pending returns the oldest unfinished operations first,
 * markSyncing claims them, and markError or delete settles each one. The observe queries feed live
 * lists and counts of the same unfinished set.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncOperationDao {
    /**
     * With REPLACE, upserting an existing uuid overwrites the whole row, including its attempts
     * and status.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: SyncOperationEntity)

    @Query("SELECT * FROM sync_operations WHERE uuid = :uuid LIMIT 1")
    suspend fun get(uuid: String): SyncOperationEntity?

    @Query(
        """
        SELECT * FROM sync_operations
        WHERE status IN ('PENDING', 'ERROR', 'SYNCING')
        ORDER BY createdAt ASC
        LIMIT :limit
        """,
    )
    /**
     * SYNCING rows are included, so a row claimed by markSyncing comes back here until markError
     * or delete changes it.
     */
    suspend fun pending(limit: Int = 100): List<SyncOperationEntity>

    @Query(
        """
        SELECT * FROM sync_operations
        WHERE status IN ('PENDING', 'ERROR', 'SYNCING')
        ORDER BY createdAt DESC
        """,
    )
    fun observePending(): Flow<List<SyncOperationEntity>>

    @Query("SELECT COUNT(*) FROM sync_operations WHERE status IN ('PENDING', 'ERROR', 'SYNCING')")
    fun observePendingCount(): Flow<Int>

    @Query("UPDATE sync_operations SET status = 'SYNCING' WHERE uuid IN (:ids)")
    suspend fun markSyncing(ids: List<String>)

    /**
     * The row goes back to PENDING, not ERROR, with the attempt counted and the message kept;
     * retry clears both instead.
     */
    @Query("UPDATE sync_operations SET status = 'PENDING', attempts = attempts + 1, lastError = :error WHERE uuid = :uuid")
    suspend fun markError(uuid: String, error: String)

    @Query("UPDATE sync_operations SET status = 'PENDING', attempts = 0, lastError = NULL WHERE uuid = :uuid")
    suspend fun retry(uuid: String)

    @Query("DELETE FROM sync_operations WHERE uuid = :uuid")
    suspend fun delete(uuid: String)
}
