package mx.com.calnetia.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cabecera local de una venta, identificada por uuid. syncStatus empieza en PENDING;
 * serverId se llena cuando el servidor la acepta.
 */
@Entity(tableName = "sales")
data class SaleEntity(
    @PrimaryKey val uuid: String,
    val serverId: Long? = null,
    val localNumber: Int,               // correlativo visible (#1042) antes de sincronizar

    val storeId: Long,
    val userId: Long,
    val clientId: Long? = null,
    val clientOfflineId: String = "",   // cliente creado offline sin id servidor aún
    val clientName: String = "Público en general",

    val subtotal: Double,
    val discount: Double = 0.0,
    val tax: Double = 0.0,
    val total: Double,

    val paymentMethod: String,
    val mixedCash: Double = 0.0,
    val mixedCard: Double = 0.0,
    val mixedTransfer: Double = 0.0,

    val amountReceived: Double,
    val changeDue: Double,

    val notes: String = "",
    val createdAt: Long,

    val syncStatus: String = "PENDING", // PENDING, SYNCED, ERROR, CANCELLED
    val syncError: String? = null,
)
