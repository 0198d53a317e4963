/*
 * Room table row for one cash session, keyed by uuid: opening amount, user and time are required,
 * while serverId and every closing field start as null.
 */
package mx.com.calnetia.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * status defaults to CashStatus.OPEN and syncStatus to the text PENDING; both are plain strings,
 * so Room stores whatever value is passed.
 */
@Entity(tableName = "cash_sessions")
data class CashSessionEntity(
    @PrimaryKey val uuid: String,
    val serverId: Long? = null,
    val storeId: Long,
    val openDate: String,
    val openingAmount: Double,
    val openingNotes: String = "",
    val openedBy: Long,
    val openedAt: Long,
    val closingAmount: Double? = null,
    val expectedAmount: Double? = null,
    val differenceAmount: Double? = null,
    val closingNotes: String = "",
    val closedBy: Long? = null,
    val closedAt: Long? = null,
    val status: String = CashStatus.OPEN,
    val syncStatus: String = "PENDING",
    val syncError: String? = null
)
