/*
 * Room table of named sale tickets keyed by uuid, with timestamps and an isActive flag that
 * TicketDao reads and switches.
 */
package mx.com.calnetia.android.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sale_tickets")
data class SaleTicketEntity(
    @PrimaryKey val uuid: String,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    @ColumnInfo(defaultValue = "0") val isActive: Boolean = false,
)
