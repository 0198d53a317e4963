/*
 * Room access to sale tickets, where one ticket is meant to be the active one. activate does not
 * clear the other flags, so deactivateAll runs first to leave a single active ticket; if several
 * stay flagged, getActive returns the one with the latest updatedAt.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TicketDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(ticket: SaleTicketEntity)

    @Query("SELECT * FROM sale_tickets WHERE uuid = :uuid LIMIT 1")
    suspend fun get(uuid: String): SaleTicketEntity?

    @Query("SELECT * FROM sale_tickets WHERE isActive != 0 ORDER BY updatedAt DESC LIMIT 1")
    suspend fun getActive(): SaleTicketEntity?

    @Query("SELECT * FROM sale_tickets ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<SaleTicketEntity>>

    @Query("SELECT COUNT(*) FROM sale_tickets")
    suspend fun count(): Int

    @Query("UPDATE sale_tickets SET isActive = 0")
    suspend fun deactivateAll()

    /**
     * updatedAt is set here too, so getActive's DESC ordering ranks the newly activated ticket
     * first.
     */
    @Query("UPDATE sale_tickets SET isActive = 1, updatedAt = :updatedAt WHERE uuid = :uuid")
    suspend fun activate(uuid: String, updatedAt: Long)

    @Query("DELETE FROM sale_tickets WHERE uuid = :uuid")
    suspend fun delete(uuid: String)

    @Query("DELETE FROM sale_tickets")
    suspend fun clearAll()
}
