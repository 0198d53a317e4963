/*
 * Runs the auth, POS and sync repositories against a ShopServer over a fresh in-memory database,
 * so client state and server state can both be checked after each exchange. setUp passes one
 * SecureTokenStore and one SessionStore to the API factory and the repositories. Sharing them lets
 * a login made through AuthRepository authorize later SyncRepository calls. Most tests begin with
 * signIn, which logs in and bootstraps the store id it returns. sell queues one card sale with tax
 * off.
 */
package mx.com.calnetia.android.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mx.com.calnetia.android.core.SecureTokenStore
import mx.com.calnetia.android.core.SessionStore
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.SyncStatus
import mx.com.calnetia.android.data.local.availableStock
import mx.com.calnetia.android.data.local.coldAvailable
import mx.com.calnetia.android.data.remote.ApiFactory
import mx.com.calnetia.stub.ShopServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's login, bootstrap, push and pull against the replacement server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class SyncRepositoryTest {
    private lateinit var server: ShopServer
    private lateinit var db: AppDatabase
    private lateinit var tokens: SecureTokenStore
    private lateinit var sessionStore: SessionStore
    private lateinit var api: ApiFactory
    private lateinit var auth: AuthRepository
    private lateinit var pos: PosRepository
    private lateinit var sync: SyncRepository

    @Before
    fun setUp() = runBlocking {
        server = ShopServer().start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        tokens = SecureTokenStore(context)
        sessionStore = SessionStore(context, tokens)
        // The session is cleared so each test begins signed out, whatever was stored before.
        sessionStore.clearSession()
        api = ApiFactory(server.baseUrl, tokens)
        auth = AuthRepository(api.authApi, tokens, sessionStore)
        pos = PosRepository(db, Gson())
        sync = SyncRepository(db, api.api, sessionStore)
    }

    @After
    fun tearDown() {
        server.stop()
        db.close()
    }

    private suspend fun signIn() {
        val storeId = auth.login("ana@tienda.mx", "secreto123").getOrThrow()
        sync.bootstrap(storeId).getOrThrow()
    }

    private suspend fun product(id: Long) = db.products().getById(id)!!

    private suspend fun sell(productId: Long, quantity: Double): String {
        pos.addProduct(product(productId), storeId = 1, quantity = quantity).getOrThrow()
        return pos.checkout(CheckoutInput(1, 7, null, 0.0, false, 0.0, "Tarjeta", 0.0, notes = "")).getOrThrow().uuid
    }

    @Test
    fun loginRefusesThenSignsInAndBootstrapsTheStore() = runBlocking {
        assertEquals("Escribe tu correo electrónico.", auth.login(" ", "x").exceptionOrNull()?.message)
        assertEquals("Escribe tu contraseña.", auth.login("ana@tienda.mx", "").exceptionOrNull()?.message)
        assertEquals("Correo o contraseña incorrectos.", auth.login("ana@tienda.mx", "otra").exceptionOrNull()?.message)
        assertFalse(sessionStore.session.first().authenticated)

        signIn()
        val session = sessionStore.session.first()
        assertTrue(session.authenticated)
        assertEquals(listOf("Sucursal Centro", "Sucursal Norte"), session.availableStores.map { it.name })
        assertEquals(16.0, session.taxPercent, 0.0)
        assertTrue(session.taxEnabled)
        assertTrue(session.syncCursor.isNotBlank())
        // Products are fetched by id over 100..210, so the bootstrap must have stored exactly ids
        // 101 to 106 within that range.
        assertEquals(listOf(101L, 102L, 103L, 104L, 105L, 106L), db.products().getByIds((100L..210L).toList()).map { it.id }.sorted())
        assertEquals(listOf("2 L", "600 ml"), db.productVariants().byProduct(102).map { it.name })
        assertEquals(12.0, product(103).coldAvailable(), 0.0)
        assertEquals("Luis Ramírez", db.clients().getByServerId(501)!!.name)
        // Payment method names are kept in the meta table as a single string joined by |.
        assertEquals("Efectivo|Tarjeta|Transferencia|Pago mixto", db.meta().get("payment_methods"))
    }

    @Test
    fun pushAppliesAcknowledgementsStockAndDuplicates() = runBlocking {
        signIn()
        pos.openCash(1, 7, 200.0, "").getOrThrow()
        val client = pos.createClient(1, "Rosa Díaz", "", "").getOrThrow()
        val saleUuid = sell(101, 2.0)
        // The queued sale operation is kept so it can be replayed later as a push whose answer was
        // lost.
        val queued = db.syncOperations().get(saleUuid)!!

        // Three operations go out together: the register opening, the new client and the sale.
        assertEquals(3, sync.syncNow().getOrThrow().pushed)
        // After the sale of 2, the server and the local copy agree on 38, and the local pending
        // delta is back to 0.
        assertEquals(38.0, server.products.getValue(101).stock, 0.0)
        assertEquals(38.0, product(101).availableStock(), 0.0)
        assertEquals(0.0, product(101).pendingStockDelta, 0.0)
        assertEquals(SyncStatus.SYNCED, db.sales().get(saleUuid)!!.syncStatus)
        // The server's id for the client is written back onto the local row created offline.
        assertEquals(server.clients.values.first { it.name == "Rosa Díaz" }.id, db.clients().getById(client.id)!!.serverId)
        assertTrue(db.syncOperations().pending().isEmpty())

        // The answer to that push is lost: the sale goes out again and the server knows it.
        db.syncOperations().upsert(queued)
        // The −2 pending delta is put back as well, so the local state matches the state before
        // the first push.
        db.products().addPendingDelta(101, -2.0)
        sync.syncNow().getOrThrow()
        // Stock still at 38 on both sides shows that the server did not apply the sale twice and
        // that the local delta was cleared again.
        assertEquals(38.0, server.products.getValue(101).stock, 0.0)
        assertEquals(38.0, product(101).availableStock(), 0.0)
        assertTrue(db.syncOperations().pending().isEmpty())
    }

    @Test
    fun anOperationTheServerRefusesStaysQueuedWithItsError() = runBlocking {
        signIn()
        pos.openCash(1, 7, 0.0, "").getOrThrow()
        // Product 999 exists only locally, so the server cannot accept a sale of it.
        db.products().upsertAll(listOf(ProductEntity(id = 999, storeId = 1, name = "Solo local", serverStock = 5.0, price = 1.0)))
        val saleUuid = sell(999, 1.0)
        val failure = sync.syncNow().exceptionOrNull()
        // The sync as a whole fails, and the failure carries the server's error text.
        assertTrue(failure!!.message!!.contains("desconocido"))
        val op = db.syncOperations().get(saleUuid)!!
        // The operation stays PENDING with its error stored, and the sale is marked ERROR.
        assertEquals(SyncStatus.PENDING, op.status)
        assertTrue(op.lastError!!.contains("desconocido"))
        assertEquals("ERROR", db.sales().get(saleUuid)!!.syncStatus)
        // The opening of the register went through in the same batch.
        assertEquals(1, server.cashSessions.size)
    }

    @Test
    fun pullBringsWhatChangedAfterTheCursor() = runBlocking {
        signIn()
        val before = sessionStore.session.first().syncCursor
        // Changing stock on the server after bootstrap makes exactly one product newer than the
        // saved cursor.
        server.setStock(105, 9.0)
        assertEquals(1, sync.syncNow().getOrThrow().pulled)
        assertEquals(9.0, product(105).availableStock(), 0.0)
        assertNotEquals(before, sessionStore.session.first().syncCursor)
        // The cursor has moved past that change, so an immediate second sync pulls nothing.
        assertEquals(0, sync.syncNow().getOrThrow().pulled)
    }

    @Test
    fun anExpiredAccessTokenIsRenewedAndLogoutEndsTheSession() = runBlocking {
        signIn()
        val firstToken = tokens.accessToken()
        server.expireAccessTokens()
        // The bootstrap succeeds with a different access token, so the expired one was renewed
        // during the call.
        sync.bootstrap(1).getOrThrow()
        assertNotEquals(firstToken, tokens.accessToken())

        val deviceId = sessionStore.session.first().deviceId
        // Logging out through the API directly, without AuthRepository, makes the next bootstrap
        // fail.
        api.api.logout()
        assertTrue(sync.bootstrap(1).isFailure)
        auth.logout().getOrThrow()
        val session = sessionStore.session.first()
        assertFalse(session.authenticated)
        // Logging out through AuthRepository keeps the device id and removes the stored tokens.
        assertEquals(deviceId, session.deviceId)
        assertFalse(tokens.hasSession())
    }
}
