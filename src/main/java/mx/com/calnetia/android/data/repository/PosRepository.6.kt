package mx.com.calnetia.android.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import java.util.UUID
import mx.com.calnetia.android.core.Time
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.CashSessionEntity
import mx.com.calnetia.android.data.local.CashWithdrawalEntity
import mx.com.calnetia.android.data.local.SyncOperationEntity

class PosRepository(
    private val db: AppDatabase,
    private val gson: Gson,
) {

    /**
     * Failed require checks are caught by runCatching and come back as a failure Result carrying
     * the message, not as a thrown exception.
     */
    suspend fun openCash(
        storeId: Long,
        userId: Long,
        amount: Double,
        notes: String,
    ): Result<CashSessionEntity> = runCatching {
        // The lookup uses the store and today's date, so only one open session per store per day
        // is refused.
        require(db.cashSessions().getOpen(storeId, Time.today()) == null) { "Ya existe una caja abierta." }
        // A zero opening fund is accepted, while a withdrawal needs a positive amount.
        require(amount >= 0) { "El fondo inicial no puede ser negativo." }
        // The same id keys the local session row and its sync operation.
        val offlineId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val session = CashSessionEntity(
            offlineId = offlineId,
            storeId = storeId,
            openDate = Time.today(),
            openingAmount = round2(amount),
            openingNotes = notes.trim(),
            openedByUserId = userId,
            openedAtLocal = now,
        )
        val payload = mapOf("cash" to mapOf(
            "offline_id" to offlineId, "store_id" to storeId, "open_date" to session.openDate,
            "opening_amount" to session.openingAmount, "opening_notes" to session.openingNotes, "opened_at" to Time.nowIso(),
        ))
        // Session and its pending sync operation are stored together
        db.withTransaction {
            db.cashSessions().upsert(session)
            db.syncOperations().upsert(SyncOperationEntity(
                offlineId, "CASH_OPEN", gson.toJson(payload), now, storeId = storeId,
            ))
        }
        session
    }

    suspend fun withdrawCash(
        storeId: Long,
        userId: Long,
        amount: Double,
        details: String,
    ): Result<CashWithdrawalEntity> = runCatching {
        // A withdrawal needs a session opened today for this store.
        require(db.cashSessions().getOpen(storeId, Time.today()) != null) { "Primero abre la caja antes de registrar un retiro." }
        require(amount > 0) { "Ingresa un monto válido para el retiro." }
        val offlineId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val withdrawal = CashWithdrawalEntity(
            offlineId = offlineId, storeId = storeId, amount = round2(amount), details = details.trim(),
            createdByUserId = userId, createdAtLocal = now,
        )
        val payload = mapOf("cash" to mapOf(
            "offline_id" to offlineId, "store_id" to storeId, "amount" to withdrawal.amount,
            "details" to withdrawal.details, "created_at" to Time.nowIso(),
        ))
        // Both rows commit or neither does, so a withdrawal is never kept without its queued sync
        // operation.
        db.withTransaction {
            db.cashWithdrawals().upsert(withdrawal)
            db.syncOperations().upsert(SyncOperationEntity(
                offlineId, "CASH_WITHDRAWAL", gson.toJson(payload), now, storeId = storeId,
            ))
        }
        withdrawal
    }

}
