/*
 * Room row for a client in the clients table, keyed by id and indexed on name and offlineId for
 * lookups.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "clients",
    primaryKeys = ["id"],
    indices = [Index("name"), Index("offlineId")]
)
/**
 * serverId defaults from id: id 42 gives 42, while zero or negative ids give null.
 */
data class ClientEntity(
    val id: Long,
    val serverId: Long? = id.takeIf { it > 0 },
    val offlineId: String = "",
    val name: String,
    val phone: String = "",
    val email: String = "",
    val creditScore: Int = 70,
    val creditRating: String = "Bueno",
    val isActive: Boolean = true,
    val isDeleted: Boolean = false,
    val syncStatus: String = "SYNCED",
    val syncError: String? = null,
    val updatedAt: String = ""
)
