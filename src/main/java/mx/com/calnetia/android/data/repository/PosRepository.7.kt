package mx.com.calnetia.android.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import java.util.UUID
import mx.com.calnetia.android.core.Time
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.CashSessionEntity
import mx.com.calnetia.android.data.local.SyncOperationEntity

class PosRepository(
    private val db: AppDatabase,
    private val gson: Gson
) {
    /**
     * This fails with IllegalStateException when no session is open for the store today. Errors
     * are returned as a failed Result rather than thrown.
     */
    suspend fun closeCash(storeId: Long, userId: Long, capturedAmount: Double, notes: String): Result<CashSessionEntity> = runCatching {
        val open = db.cashSessions().getOpen(storeId, Time.today()) ?: throw IllegalStateException("No hay una caja abierta.")
        // Written as a negated >= so that NaN is rejected along with negative amounts, because
        // every comparison with NaN is false.
        if (!(capturedAmount >= 0.0)) throw IllegalArgumentException("La cantidad capturada no puede ser negativa.")
        val sales = db.sales().cashTotalSince(storeId, open.openedAt)
        val withdrawals = db.cashWithdrawals().totalSince(storeId, open.openedAt)
        // Only cash sales and withdrawals since the session opened count. For example, opening 500
        // + sales 1200 - withdrawals 300 gives an expected 1400. A capture of 1390 then gives a
        // difference of -10.
        val expected = round2(open.openingAmount + sales - withdrawals)
        val now = System.currentTimeMillis()
        val closed = open.copy(
            closingAmount = round2(capturedAmount),
            expectedAmount = expected,
            differenceAmount = round2(capturedAmount - expected),
            closingNotes = notes.trim(),
            closedBy = userId,
            closedAt = now,
            status = "CLOSED",
            syncStatus = "PENDING"
        )
        val syncUuid = UUID.randomUUID().toString()
        val payload = mapOf("cash" to mapOf(
            "session_offline_id" to open.uuid,
            "session_server_id" to (open.serverId ?: 0L),
            "store_id" to open.storeId,
            "closing_amount" to closed.closingAmount,
            "expected_amount" to closed.expectedAmount,
            "difference_amount" to closed.differenceAmount,
            "closing_notes" to closed.closingNotes,
            "closed_at" to Time.nowIso()
        ))
        // The closed session and its queued CASH_CLOSE are written together, so neither can exist
        // without the other.
        db.withTransaction {
            db.cashSessions().upsert(closed)
            db.syncOperations().upsert(SyncOperationEntity(syncUuid, "CASH_CLOSE", gson.toJson(payload), now, storeId = storeId))
        }
        closed
    }

    suspend fun retryOperation(uuid: String): Result<Unit> = runCatching { db.syncOperations().retry(uuid) }

    suspend fun cancelOperation(uuid: String): Result<Unit> = runCatching {
        val op = db.syncOperations().get(uuid) ?: throw IllegalStateException("El movimiento ya no existe.")
        db.withTransaction {
            // firstOrNull maps an unrecognised type to null, so only the operation row is removed
            // and no local data is touched.
            when (SyncOperationType.entries.firstOrNull { it.name == op.type }) {
                // The rollback only happens while the session is still OPEN. A session that is
                // already closed keeps its sales.
                SyncOperationType.OPEN_CASH -> op.localCashSessionUuid?.let { openUuid ->
                    db.cashSessions().getByUuid(openUuid)?.takeIf { it.status == "OPEN" }?.let { open ->
                        db.saleLines().deleteSalesByCashSession(openUuid)
                        db.saleLines().deleteBySession(openUuid)
                        db.saleHeaders().deleteBySession(openUuid)
                        // When the server already knows the session, a forced close is queued at
                        // priority 0 so the server-side session is also ended.
                        open.serverId?.let { remote ->
                            db.syncOperations().insert(
                                SyncOperationEntity(
                                    UUID.randomUUID().toString(),
                                    SyncOperationType.CASH_CLOSE.name,
                                    gson.toJson(
                                        mapOf(
                                            "cash" to mapOf(
                                                "session_offline_id" to UUID.randomUUID().toString(),
                                                "session_server_id" to remote,
                                                "store_id" to open.storeId,
                                                "force" to true,
                                                "closed_at" to Time.nowIso()
                                            )
                                        )
                                    ),
                                    System.currentTimeMillis(),
                                    priority = 0,
                                    storeId = op.storeId
                                )
                            )
                        }
                        // The session row is deleted last, after its serverId has been read for
                        // the forced close.
                        db.cashSessions().deleteByUuid(openUuid)
                    }
                }
                // Reopening clears every closing field and marks the session SYNCED, so it is not
                // queued again.
                SyncOperationType.CASH_CLOSE -> op.localCashSessionUuid?.let { closeUuid ->
                    db.cashSessions().getByUuid(closeUuid)?.takeIf { it.status == "CLOSED" }?.let { closed ->
                        db.cashSessions().upsert(closed.copy(status = "OPEN", closingAmount = null, expectedAmount = null, differenceAmount = null, closingNotes = "", closedBy = null, closedAt = null, syncStatus = SyncStatus.SYNCED.name))
                    }
                }
                SyncOperationType.SALE -> op.localSaleUuid?.let { saleUuid ->
                    db.saleLines().deleteByUuid(saleUuid)
                    db.saleHeaders().deleteByUuid(saleUuid)
                }
                SyncOperationType.CASH_WITHDRAWAL -> op.localWithdrawalUuid?.let { db.cashWithdrawals().deleteByUuid(it) }
                else -> Unit
            }
            db.syncOperations().delete(uuid)
            val storeId = op.storeId
            // Recomputed after the delete: IDLE when the store has no active operations left,
            // otherwise WAITING_NET.
            db.appSettings().upsert(AppSettingsEntity("sync_state", if (db.syncOperations().getActive(storeId).isEmpty()) "IDLE" else "WAITING_NET"))
        }
    }

    suspend fun deleteOperation(uuid: String): Result<Unit> = runCatching {
        val op = db.syncOperations().get(uuid) ?: throw IllegalStateException("El movimiento ya no existe.")
        db.withTransaction {
            // valueOf throws on an unknown type string, so the whole transaction rolls back and
            // the call returns a failure without deleting anything. cancelOperation instead falls
            // through to its else branch.
            when (SyncOperationType.valueOf(op.type)) {
                SyncOperationType.OPEN_CASH -> op.localCashSessionUuid?.let { openUuid ->
                    db.saleLines().deleteSalesByCashSession(openUuid)
                    db.saleLines().deleteBySession(openUuid)
                    db.saleHeaders().deleteBySession(openUuid)
                    db.cashSessions().getByUuid(openUuid)?.serverId?.let { remote ->
                        db.syncOperations().insert(
                            SyncOperationEntity(
                                UUID.randomUUID().toString(),
                                SyncOperationType.CASH_CLOSE.name,
                                gson.toJson(
                                    mapOf(
                                        "cash" to mapOf(
                                            "session_offline_id" to openUuid,
                                            "session_server_id" to remote,
                                            "store_id" to op.storeId,
                                            "force" to true,
                                            "closed_at" to Time.nowIso()
                                        )
                                    )
                                ),
                                System.currentTimeMillis(),
                                priority = 0,
                                storeId = op.storeId
                            )
                        )
                    }
                    db.cashSessions().deleteByUuid(openUuid)
                }
                // This only applies if the session is currently CLOSED. Otherwise nothing is
                // reopened.
                SyncOperationType.CASH_CLOSE -> op.localCashSessionUuid?.takeIf { db.cashSessions().getByUuid(it)?.status == "CLOSED" }?.let { openUuid ->
                    db.cashSessions().getByUuid(openUuid)?.let { db.cashSessions().upsert(it.copy(status = "OPEN", closingAmount = null, expectedAmount = null, differenceAmount = null, closingNotes = "", closedBy = null, closedAt = null, syncStatus = "SYNCED")) }
                }
                SyncOperationType.SALE -> op.localSaleUuid?.let { deleteSaleWithoutRefund(it) }
                SyncOperationType.CASH_WITHDRAWAL -> op.localWithdrawalUuid?.let { db.cashWithdrawals().deleteByUuid(it) }
                else -> {}
            }
            db.syncOperations().delete(uuid)
        }
    }

}
