/*
 * Reconciles local records with a push result, handling all acknowledgements before any errors.
 * Each acknowledgement marks the matching local record synced with the server id, or 0 when
 * absent, then deletes its queued sync operation. A sale acknowledgement also writes server stock
 * and records pending stock deltas. Errors mark both the queued operation and its record with the
 * server message. The byId map is read only for cash-close entries, to recover the session uuid
 * from the queued payload.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.SyncOperationEntity
import mx.com.calnetia.android.data.remote.PushResponse

// Applies the server's acknowledgements and errors from a push to the local database.
internal suspend fun applyPushResponse(repository: SyncRepository, response: PushResponse, byId: Map<String, SyncOperationEntity>) {
    response.acknowledgements.forEach { ack ->
        val operation = byId[ack.uuid]
        // Types not listed here change no record, but their queued operation is still deleted
        // below.
        when (ack.type) {
            "CLIENT_CREATE" -> repository.db.clients().markSynced(ack.uuid, ack.entityId ?: 0)
            "CASH_OPEN" -> repository.db.cashSessions().markSynced(ack.uuid, ack.entityId ?: 0)
            "CASH_WITHDRAWAL" -> repository.db.cashWithdrawals().markSynced(ack.uuid, ack.entityId ?: 0)
            "CASH_CLOSE" -> operation?.payloadJson?.let(repository::cashSessionUuidFromClosePayload)?.takeIf(String::isNotBlank)?.let { sessionUuid ->
                repository.db.cashSessions().markSynced(sessionUuid, ack.entityId ?: 0)
            }
            "SALE" -> {
                val items = repository.db.saleItems().bySale(ack.uuid)
                repository.db.sales().markSynced(ack.uuid, ack.entityId ?: 0)
                // Server stock is written first, and the item quantities are then added as pending
                // deltas.
                ack.productStocks.forEach { stock ->
                    repository.db.products().setServerStock(stock.productId, stock.stock, stock.updatedAt)
                }
                items.forEach { item ->
                    val variantId = item.variantId ?: 0
                    // A null or zero variant id falls to the product branch, so such items count
                    // against the base product.
                    if (variantId > 0) {
                        repository.db.productVariants().addPendingDelta(variantId, item.quantity)
                    } else {
                        val product = repository.db.products().getById(item.productId)
                        repository.db.products().addPendingDelta(item.productId, item.quantity)
                        if (product?.temperatureEnabled == true) {
                            // Any inventory state other than "cold" counts toward the ambient
                            // delta.
                            if (item.inventoryState == "cold") {
                                repository.db.products().addColdPendingDelta(item.productId, item.quantity)
                            } else {
                                repository.db.products().addAmbientPendingDelta(item.productId, item.quantity)
                            }
                        }
                    }
                }
            }
        }
        repository.db.syncOperations().delete(ack.uuid)
    }
    // Errored operations stay in the queue and are only marked.
    response.errors.forEach { error ->
        repository.db.syncOperations().markError(error.uuid, error.error)
        when (error.type) {
            "CLIENT_CREATE" -> repository.db.clients().markError(error.uuid, error.error)
            "CASH_OPEN" -> repository.db.cashSessions().markError(error.uuid, error.error)
            "CASH_WITHDRAWAL" -> repository.db.cashWithdrawals().markError(error.uuid, error.error)
            "CASH_CLOSE" -> byId[error.uuid]?.payloadJson?.let(repository::cashSessionUuidFromClosePayload)?.takeIf(String::isNotBlank)?.let { sessionUuid ->
                repository.db.cashSessions().markError(sessionUuid, error.error)
            }
            "SALE" -> repository.db.sales().markError(error.uuid, error.error)
        }
    }
}
