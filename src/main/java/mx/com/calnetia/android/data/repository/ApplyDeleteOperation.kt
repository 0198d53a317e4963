/*
 * Discards one queued sync operation together with the local rows it created, chosen by type
 * string, then removes it from the queue.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.SyncOperationEntity

internal suspend fun applyDeleteOperation(
    operation: SyncOperationEntity,
    repository: PosRepository,
    uuid: String
) {
    when (operation.type) {
        "CASH_OPEN" -> repository.db.cashSessions().delete(operation.uuid)
        "CASH_CLOSE" -> repository.cashSessionUuidFromClosePayload(operation.payloadJson)?.let {
            repository.db.cashSessions().reopen(it)
        }
        "CASH_WITHDRAWAL" -> repository.db.cashWithdrawals().delete(operation.uuid)
        "CLIENT_CREATE" -> repository.db.clients().deleteByOfflineId(operation.uuid)
        "SALE" -> repository.rollbackSale(
            saleUuid = operation.uuid,
            restoreStock = false,
            keepRecord = false
        )
    }
    repository.db.syncOperations().delete(uuid)
}
