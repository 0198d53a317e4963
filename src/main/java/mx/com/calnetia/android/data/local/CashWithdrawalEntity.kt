/*
 * Room row for a cash withdrawal recorded on the device, keyed by uuid and indexed on storeId,
 * createdAt and syncStatus, the three columns totalSince filters on.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "cash_withdrawals_local", indices = [Index("storeId"), Index("createdAt"), Index("syncStatus")])
data class CashWithdrawalEntity(
    @PrimaryKey val uuid: String,
    val serverId: Long? = null,
    val storeId: Long,
    val amount: Double,
    val details: String = "",
    val createdBy: Long,
    val createdAt: Long,
    val syncStatus: String = "PENDING",
    val syncError: String? = null
)
