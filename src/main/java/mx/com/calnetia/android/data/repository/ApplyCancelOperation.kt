/*
 * Cancels one queued sync operation by undoing its local effect according to its type string, then
 * drops it from the queue.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.SyncOperationEntity

internal suspend fun applyCancelOperation(
    operation: SyncOperationEntity,
    repository: PosRepository,
    uuid: String
) {
    when (operation.type) {
        "CASH_OPEN" -> repository.db.cashSessions().markCancelled(
            uuid = operation.uuid,
            reason = "Apertura cancelada por el usuario"
        )
        "CASH_CLOSE" -> repository.cashSessionUuidFromClosePayload(operation.payloadJson)?.let {
            repository.db.cashSessions().reopen(it)
        }
        "CASH_WITHDRAWAL" -> repository.db.cashWithdrawals().markCancelled(
            uuid = operation.uuid,
            reason = "Retiro cancelado por el usuario"
        )
        "CLIENT_CREATE" -> repository.db.clients().deleteByOfflineId(operation.uuid)
        "SALE" -> repository.rollbackSale(
            saleUuid = operation.uuid,
            restoreStock = true,
            keepRecord = true
        )
    }
    // This runs even when no branch matches the type, and it deletes by the uuid argument, not by
    // operation.uuid.
    repository.db.syncOperations().delete(uuid)
}
