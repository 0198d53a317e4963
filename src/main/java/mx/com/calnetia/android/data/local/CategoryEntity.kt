/*
 * Category row keyed by id, with a name and an updatedAt text.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val updatedAt: String = ""
)
