/*
 * Reads and edits cart lines, grouped per ticket and addressed by (ticketId, lineKey). Lists come
 * back newest-added first. The single-line read, upsert and remove all work on that same key pair,
 * and clearing can target one ticket or every ticket.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CartDao {
    /**
     * Emits lines from every ticket at once and re-emits whenever cart_items changes; callers
     * split them by ticketId.
     */
    @Query("SELECT * FROM cart_items ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<CartItemEntity>>

    @Query("SELECT * FROM cart_items WHERE ticketId = :ticketId ORDER BY addedAt DESC")
    suspend fun byTicket(ticketId: String): List<CartItemEntity>

    @Query("SELECT * FROM cart_items WHERE ticketId = :ticketId AND lineKey = :lineKey LIMIT 1")
    suspend fun get(ticketId: String, lineKey: String): CartItemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CartItemEntity)

    @Query("DELETE FROM cart_items WHERE ticketId=:ticketId AND lineKey=:lineKey")
    suspend fun remove(ticketId: String, lineKey: String)

    /**
     * Removes only the given ticket's lines; clearAll empties the cart for every ticket.
     */
    @Query("DELETE FROM cart_items WHERE ticketId=:ticketId")
    suspend fun clear(ticketId: String)

    @Query("DELETE FROM cart_items")
    suspend fun clearAll()
}
