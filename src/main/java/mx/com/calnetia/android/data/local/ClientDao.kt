/*
 * Room DAO for clients, reached three ways: by id, by serverId, or by offlineId for sync updates
 * and deletion; observeAll streams the whole table ordered by name.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ClientDao {
    @Query("SELECT * FROM clients ORDER BY name")
    fun observeAll(): Flow<List<ClientEntity>>

    /**
     * Returns null when no row matches, as does getByServerId.
     */
    @Query("SELECT * FROM clients WHERE id = :id")
    suspend fun getById(id: Long): ClientEntity?

    @Query("SELECT * FROM clients WHERE serverId = :serverId")
    suspend fun getByServerId(serverId: Long): ClientEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ClientEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ClientEntity)

    /**
     * markError and markSynced update every row carrying the given offlineId and do nothing when
     * none does.
     */
    @Query("UPDATE clients SET syncStatus = 'FAILED', syncError = :error WHERE offlineId = :offlineId")
    suspend fun markError(offlineId: String, error: String?)

    @Query("DELETE FROM clients WHERE offlineId = :offlineId")
    suspend fun deleteByOfflineId(offlineId: String)

    @Query("UPDATE clients SET syncStatus = 'SYNCED', syncError = NULL, serverId = :serverId WHERE offlineId = :offlineId")
    suspend fun markSynced(offlineId: String, serverId: Long)

    /**
     * Empties the whole table, including rows whose syncStatus is not SYNCED.
     */
    @Query("DELETE FROM clients")
    suspend fun clear()
}
