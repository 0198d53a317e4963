/*
 * Writes a fetched remote snapshot for one store into the local database through the
 * SyncRepository's db. The steps run in a fixed order: optional pruning of other stores,
 * categories, products with their variants, clients, then the cash session. An empty input list
 * skips its write entirely, so an empty product list also deletes no variants.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.CategoryEntity
import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity
import mx.com.calnetia.android.data.remote.ApiCashSession
import mx.com.calnetia.android.data.remote.ApiProduct

internal suspend fun SyncRepository.mergeRemoteData(
    pruneOtherStores: Boolean,
    storeId: Long,
    categories: List<CategoryEntity>,
    products: List<ApiProduct>,
    productEntities: List<ProductEntity>,
    variantEntities: List<ProductVariantEntity>,
    clientEntities: List<ClientEntity>,
    cash: ApiCashSession?
) {
    if (pruneOtherStores) {
        db.productVariants().deleteOtherStores(storeId)
        db.products().deleteOtherStores(storeId)
    }

    if (categories.isNotEmpty()) db.categories().upsertAll(categories)

    // Drop synced variants of the incoming products before writing the fresh ones.
    if (products.isNotEmpty()) {
        // Only synced variants are removed, so unsynced local variants of these products are kept.
        db.productVariants().deleteSyncedForProducts(products.map { it.id })
        db.products().upsertAll(productEntities)
        if (variantEntities.isNotEmpty()) db.productVariants().upsertAll(variantEntities)
    }

    if (clientEntities.isNotEmpty()) db.clients().upsertAll(clientEntities)

    val now = System.currentTimeMillis()
    // With no remote session, every open local session of the store is closed at now. Otherwise
    // all but the remote one are closed before it is upserted.
    if (cash == null) {
        db.cashSessions().closeAllOpenSessionsAuthoritative(storeId = storeId, closedAt = now)
    } else {
        // A blank uuid falls back to "server-" plus the id, so id 7 gives server-7, and that
        // session is exempt from closing.
        val remoteUuid = cash.uuid.ifBlank { "server-${cash.id}" }
        db.cashSessions().closeOtherOpenSessionsAuthoritative(storeId = storeId, exceptUuid = remoteUuid, closedAt = now)
        db.cashSessions().upsert(cash.toEntity())
    }
}
