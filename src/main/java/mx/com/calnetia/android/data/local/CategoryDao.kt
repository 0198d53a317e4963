/*
 * Room DAO for the categories table: observeAll emits the name-ordered list again after changes,
 * while upsertAll and clear rewrite it.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    @Query("SELECT * FROM categories ORDER BY name")
    fun observeAll(): Flow<List<CategoryEntity>>

    /**
     * REPLACE keys on id, so an incoming category overwrites the stored row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<CategoryEntity>)

    @Query("DELETE FROM categories")
    suspend fun clear()
}
