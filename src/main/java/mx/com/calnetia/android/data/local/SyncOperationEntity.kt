/*
 * Room row for one queued sync operation: its type and JSON payload, plus status, attempt count,
 * last error and owning store id.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sync_operations",
    indices = [
        Index("status"),
        Index("type"),
        Index("createdAt"),
        Index("storeId", "status"),
    ],
)
data class SyncOperationEntity(
    @PrimaryKey val uuid: String,
    val type: String,
    val payloadJson: String,
    val createdAt: Long,
    val attempts: Int = 0,
    val status: String = SyncStatus.PENDING,
    val lastError: String? = null,
    val storeId: Long = 0L,
)
