/*
 * Keeps the local Room database in step with the server for one store. bootstrap downloads the
 * full starting data. syncNow pushes queued local operations, grouped by store, then pulls the
 * changes since the saved cursor. Both run under one mutex so they never overlap. Downloaded
 * products, variants and clients become entities that keep their local pending stock deltas and
 * local client ids, and they are written in a single transaction. Demo mode skips the network and
 * seeds fixed local data instead.
 */
package mx.com.calnetia.android.data.repository

import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mx.com.calnetia.android.core.AvailableStore
import mx.com.calnetia.android.core.SessionStore
import mx.com.calnetia.android.core.Time
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.AppMetaEntity
import mx.com.calnetia.android.data.local.CashSessionEntity
import mx.com.calnetia.android.data.local.CategoryEntity
import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity
import mx.com.calnetia.android.data.local.SyncOperationEntity
import mx.com.calnetia.android.data.remote.ApiCashSession
import mx.com.calnetia.android.data.remote.ApiClient
import mx.com.calnetia.android.data.remote.ApiOperation
import mx.com.calnetia.android.data.remote.ApiProduct
import mx.com.calnetia.android.data.remote.GuendaApi
import mx.com.calnetia.android.data.remote.PushRequest

class SyncRepository(
    internal val db: AppDatabase,
    private val api: GuendaApi,
    private val sessionStore: SessionStore,
) {
    /**
     * Held for the whole of bootstrap and syncNow, so one full download, push or pull never runs
     * while another is under way; seedDemo is not guarded when called directly.
     */
    private val syncMutex = Mutex()

    /**
     * Server refusals are turned into exceptions, so every failure comes back as a failed Result
     * instead of being thrown.
     */
    suspend fun bootstrap(storeId: Long): Result<Unit> = syncMutex.withLock {
        runCatching {
            val session = sessionStore.session.first()
            if (session.demoMode) {
                seedDemo()
                return@runCatching
            }
            val response = api.bootstrap(storeId)
            if (!response.ok) throw IllegalStateException(response.error ?: "No fue posible descargar los datos iniciales.")
            Time.configure(response.settings.timezone)
            // The user is only checked for presence; its value is not used here.
            response.user ?: throw IllegalStateException("El servidor no devolvió el usuario.")
            val store = response.store ?: throw IllegalStateException("El servidor no devolvió la sucursal.")
            // An empty store list leaves the saved list as it was instead of clearing it.
            if (response.stores.isNotEmpty()) {
                sessionStore.updateAvailableStores(response.stores.map { AvailableStore(it.id, it.name, it.code) })
            }
            // The store id the server returned, not the requested storeId, is what gets merged and
            // saved.
            val remoteStoreId = store.id
            // Only this full download passes pruneOtherStores = true; incremental pulls pass
            // false.
            mergeRemoteData(
                storeId = remoteStoreId,
                categories = response.categories.map { CategoryEntity(it.id, it.name, it.updatedAt) },
                remoteProducts = response.products,
                clients = response.clients,
                cash = response.cashSession,
                pruneOtherStores = true
            )
            // Saved after the merge, so a failed merge leaves the previous store and cursor in the
            // session.
            sessionStore.updateBootstrap(remoteStoreId, store.name, response.cursor, response.settings.taxEnabled, response.settings.taxPercent, response.settings.currency, response.settings.timezone)
            // Methods are kept as one pipe-joined string, e.g. cash and card become "cash|card".
            db.meta().put(AppMetaEntity("payment_methods", response.paymentMethods.joinToString("|")))
            db.meta().put(AppMetaEntity("last_sync", Time.nowIso()))
        }
    }

    suspend fun syncNow(): Result<SyncSummary> = syncMutex.withLock {
        runCatching {
            val session = sessionStore.session.first()
            // Demo mode returns a default SyncSummary without touching the queue or the network.
            if (session.demoMode) return@runCatching SyncSummary()
            if (session.storeId <= 0L) throw IllegalArgumentException("No hay una sucursal seleccionada.")
            // For example, with the session on store 3, operations tagged 0, 3 and 5 form group 3
            // (the first two) and group 5. toSortedMap pushes store 3 before store 5, and sumOf
            // adds their acknowledgement counts. A push that throws stops the loop, so later
            // stores and the pull are skipped.
            val pending = db.syncOperations().pending(100)
            // Operations without a store of their own belong to the currently selected store.
            val pushed = pending
                .groupBy { it.storeId.takeIf { storeId -> storeId > 0L } ?: session.storeId }
                .toSortedMap()
                .entries
                .sumOf { (storeId, operations) -> pushPending(storeId, session.deviceId, operations) }
            // The session is read again because pushPending may have stored a newer cursor, and
            // the pull should start from it.
            val latestSession = sessionStore.session.first()
            val pulled = pullChanges(latestSession.storeId, latestSession.syncCursor)
            // last_sync is written only when every push and the pull succeeded.
            db.meta().put(AppMetaEntity("last_sync", Time.nowIso()))
            SyncSummary(pushed, pulled)
        }
    }

    /**
     * Returns the acknowledgement count only when the server reports no per-operation errors.
     * Otherwise it throws after the acknowledged operations have already been applied.
     */
    private suspend fun pushPending(storeId: Long, deviceId: String, source: List<SyncOperationEntity>): Int {
        // New clients go first, so sales naming them find them; then oldest first, with the uuid
        // breaking ties, so the order is the same on every retry.
        val pending = source.sortedWith(CreatedAtThenComparator(ClientCreateFirstComparator()).thenBy { it.uuid })
        // An empty list returns before any status change or network call.
        if (pending.isEmpty()) return 0
        // Marked before the request; every failure path below then marks the same uuids with an
        // error message.
        db.syncOperations().markSyncing(pending.map { it.uuid })
        // Each operation is stamped with the current time of this push, not its stored creation
        // time. A payload that is valid JSON but not an object is sent as an empty object.
        val operations = pending.map { ApiOperation(it.uuid, it.type, Time.nowIso(), parseObject(it.payloadJson)) }
        val response = try {
            api.push(PushRequest(deviceId, storeId, operations))
        } catch (error: Throwable) {
            // A transport failure marks every operation of this batch with the message, then
            // rethrows so syncNow's Result fails.
            pending.forEach { db.syncOperations().markError(it.uuid, error.message ?: "Error de conexión") }
            throw error
        }
        // Treated as a whole-batch rejection only when the server sent neither acknowledgements
        // nor per-operation errors; a partial reply falls through and is applied.
        if (!response.ok && response.acknowledgements.isEmpty() && response.errors.isEmpty()) {
            val message = response.error ?: "El servidor rechazó la sincronización."
            pending.forEach { db.syncOperations().markError(it.uuid, message) }
            throw IllegalStateException(message)
        }

        // Acknowledgements are matched to the pushed operations by uuid; every acknowledged
        // operation leaves the queue.
        val bySourceUuid = pending.associateBy { it.uuid }
        // Applied inside one Room transaction, so the response is stored completely or not at all.
        db.withTransaction { applyPushResponse(this, response, bySourceUuid) }

        // Only advance the cursor when the pushed store is still the selected one.
        if (storeId == sessionStore.session.first().storeId && response.cursor.isNotBlank()) {
            sessionStore.updateCursor(response.cursor)
        }
        if (response.errors.isNotEmpty()) {
            // Up to three messages are joined by " · ", e.g. errors a, b, c, d give "a · b · c".
            // The fallback text is used only when the joined text is blank.
            val failure = response.errors.take(3).joinToString(" · ") { it.error }.ifBlank { response.error ?: "El servidor rechazó la sincronización." }
            throw IllegalStateException(failure)
        }
        return response.acknowledgements.size
    }

    /**
     * Fetches changes since currentCursor, merges them without pruning and moves the cursor
     * forward.
     */
    private suspend fun pullChanges(storeId: Long, currentCursor: String): Int {
        val delta = api.pull(storeId, currentCursor)
        if (!delta.ok) throw IllegalStateException(delta.error ?: "No fue posible descargar cambios.")
        val remoteId = storeId
        mergeRemoteData(remoteId, delta.categories.map { CategoryEntity(it.id, it.name, it.updatedAt) }, delta.products, delta.clients, delta.cashSession, pruneOtherStores = false)
        // The cursor moves only after the merge succeeds, so a failed merge fetches the same
        // changes again next time. A blank cursor keeps the old one.
        if (delta.cursor.isNotBlank()) sessionStore.updateCursor(delta.cursor)
        // For example, 2 categories, 3 products, no clients and a cash session count as 6;
        // variants are not counted separately.
        return delta.categories.size + delta.products.size + delta.clients.size + (if (delta.cashSession == null) 0 else 1)
    }

    /**
     * Builds entities outside the transaction, reading current rows so local state survives. It
     * then writes everything in one transaction through the mergeRemoteData overload that takes
     * entities.
     */
    private suspend fun mergeRemoteData(
        storeId: Long,
        categories: List<CategoryEntity>,
        remoteProducts: List<ApiProduct>,
        clients: List<ApiClient>,
        cash: ApiCashSession?,
        pruneOtherStores: Boolean,
    ) {
        // Existing rows are looked up only for ids in this download; an empty list skips the
        // query.
        val existingProducts = if (remoteProducts.isEmpty()) emptyMap<Long, ProductEntity>() else db.products().getByIds(remoteProducts.map { it.id }).associateBy { it.id }
        val remoteVariantIds = remoteProducts.flatMap { it.variants }.map { it.id }
        val existingVariants = if (remoteVariantIds.isEmpty()) emptyMap<Long, ProductVariantEntity>() else db.productVariants().getByIds(remoteVariantIds).associateBy { it.id }
        val products = remoteProducts.map {
            val existingProduct = existingProducts[it.id]
            // Ambient stock falls back to the plain stock when no ambient block is sent. Cold
            // stock and cold minimum fall back to 0, and cold price falls back to the regular
            // price.
            val ambientStock = it.ambient?.stock ?: it.stock
            // Server fields replace the local ones, but the three pending deltas are copied from
            // the existing row so they are kept across the refresh; a product not yet stored
            // starts at 0.
            ProductEntity(
                id = it.id,
                storeId = it.storeId,
                name = it.name,
                sku = it.sku,
                barcode = it.barcode,
                categoryId = it.categoryId,
                categoryName = it.categoryName,
                unit = it.unit,
                serverStock = it.stock,
                pendingStockDelta = existingProduct?.pendingStockDelta ?: 0.0,
                cost = it.cost,
                price = it.price,
                lowStockThreshold = it.lowStockThreshold,
                imageUrl = it.imageUrl,
                soldQuantity = it.soldQuantity,
                wholesaleEnabled = it.wholesaleEnabled,
                wholesaleMinQty = it.wholesaleMinQty,
                wholesalePrice = it.wholesalePrice,
                hasImei = it.hasImei,
                isActive = it.isActive,
                isDeleted = it.isDeleted,
                updatedAt = it.updatedAt,
                temperatureEnabled = it.temperatureEnabled,
                ambientServerStock = ambientStock,
                ambientPendingDelta = existingProduct?.ambientPendingDelta ?: 0.0,
                coldServerStock = it.cold?.stock ?: 0.0,
                coldPendingDelta = existingProduct?.coldPendingDelta ?: 0.0,
                coldPrice = it.cold?.price ?: it.price,
                coldMinimum = it.cold?.minimum ?: 0.0,
            )
        }
        val variants = remoteProducts.flatMap { product ->
            product.variants.map {
                // Variants keep their pending delta the same way and are always stored as active.
                ProductVariantEntity(
                    id = it.id,
                    productId = product.id,
                    name = it.name,
                    sku = it.sku,
                    barcode = it.barcode,
                    price = it.price,
                    cost = it.cost,
                    serverStock = it.stock,
                    pendingStockDelta = existingVariants[it.id]?.pendingStockDelta ?: 0.0,
                    isActive = true,
                )
            }
        }
        val mergedClients = clients.map {
            // One lookup per client by server id. A match keeps its local id and offlineId, so the
            // merged entity keeps the local primary key; otherwise the server id doubles as the
            // local id.
            val existing = db.clients().getByServerId(it.id)
            ClientEntity(
                id = existing?.id ?: it.id,
                serverId = it.id,
                offlineId = existing?.offlineId.orEmpty(),
                name = it.name,
                phone = it.phone,
                email = it.email,
                creditScore = it.creditScore,
                creditRating = it.creditRating,
                isActive = it.isActive,
                isDeleted = it.isDeleted,
                syncStatus = "SYNCED",
                updatedAt = it.updatedAt,
            )
        }
        // Only the writes run inside the transaction; the reads above happen before it.
        db.withTransaction {
            mergeRemoteData(
                pruneOtherStores = pruneOtherStores,
                storeId = storeId,
                categories = categories,
                products = remoteProducts,
                productEntities = products,
                variantEntities = variants,
                clientEntities = mergedClients,
                cash = cash,
            )
        }
    }

    /**
     * The catalog is seeded only when no products exist, so a second call leaves an existing
     * catalog as it is. The demo cash session is added only when store 1 has none open today.
     */
    suspend fun seedDemo() {
        if (db.products().count() == 0) {
            db.categories().upsertAll(
                listOf(
                    CategoryEntity(1, "Bebidas"),
                    CategoryEntity(2, "Snacks"),
                    CategoryEntity(3, "Cigarrillos"),
                    CategoryEntity(4, "Lácteos"),
                )
            )
            db.products().upsertAll(DemoData.products)
            db.productVariants().upsertAll(DemoData.variants)
            db.clients().upsertAll(DemoData.clients)
        }
        val existing = db.cashSessions().getOpen(1L, Time.today())
        if (existing == null) {
            // openedAt is set 42 minutes back, 42 × 60,000 = 2,520,000 ms before now.
            db.cashSessions().upsert(
                CashSessionEntity(
                    uuid = "demo-cash", storeId = 1L, serverId = 1L, openDate = Time.today(), openingAmount = 500.0,
                    openingNotes = "Caja de demostración", openedBy = 1L, openedAt = System.currentTimeMillis() - 42 * 60_000,
                    syncStatus = "SYNCED"
                )
            )
        }
    }

    /**
     * Valid JSON that is not an object, such as an array, becomes an empty object; text that is
     * not valid JSON makes JsonParser throw.
     */
    private fun parseObject(json: String) = JsonParser.parseString(json).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    /**
     * Reads cash.session_offline_id, e.g. {"cash":{"session_offline_id":"abc"}} gives "abc". A
     * missing field gives null, and malformed JSON or a value of the wrong type is caught by
     * runCatching and also gives null.
     */
    internal fun cashSessionUuidFromClosePayload(json: String): String? = runCatching {
        parseObject(json).getAsJsonObject("cash")?.get("session_offline_id")?.asString
    }.getOrNull()

    /**
     * A blank uuid becomes "server-" plus the server id, e.g. id 7 gives "server-7". Status is
     * matched to CLOSED ignoring case, so "closed" is stored as CLOSED and any other value as
     * OPEN. A null closedAt stays null.
     */
    internal fun ApiCashSession.toEntity() = CashSessionEntity(
        uuid = uuid.ifBlank { "server-$id" }, storeId = storeId, serverId = id, openDate = openDate,
        openingAmount = openingAmount, openingNotes = openingNotes, openedBy = openedBy, openedAt = Time.epochFromIso(openedAt),
        closingAmount = closingAmount, expectedAmount = expectedAmount, differenceAmount = differenceAmount,
        closingNotes = closingNotes, closedBy = closedBy, closedAt = closedAt?.let(Time::epochFromIso),
        status = if (status.equals("CLOSED", ignoreCase = true)) "CLOSED" else "OPEN", syncStatus = "SYNCED"
    )
}
