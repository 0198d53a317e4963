/*
 * Drives PosRepository over an in-memory Room database and checks the cart, ticket, client,
 * checkout, cash-register and sync-queue rules through the Results it returns. Refusals are
 * compared by their exact message text, so a changed wording breaks these tests. All tests share
 * the fixtures from setUp: water with a wholesale tier, beer with separate ambient and cold stock,
 * and a soda that has stock only through its variant. Three more products must be refused: one
 * with IMEI, one from store 2 and one with no stock. cart() reads the lines of whatever ticket
 * ensureActiveTicket returns.
 */
package mx.com.calnetia.android.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mx.com.calnetia.android.core.SecureTokenStore
import mx.com.calnetia.android.core.SessionStore
import mx.com.calnetia.android.core.Time
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity
import mx.com.calnetia.android.data.local.SyncOperationType
import mx.com.calnetia.android.data.local.availableStock
import mx.com.calnetia.android.data.local.coldAvailable
import mx.com.calnetia.android.data.remote.ApiFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosRepositoryTest {
    private lateinit var db: AppDatabase
    private lateinit var repository: PosRepository

    /**
     * Water has 20 in stock and sells at 12 each, or at 10 each once a line reaches 6 units; its
     * SKU AG1 also serves as a scan code below.
     */
    private val water = ProductEntity(id = 50, storeId = 1, name = "Agua", barcode = "111", sku = "AG1", serverStock = 20.0, price = 12.0,
        wholesaleEnabled = true, wholesaleMinQty = 6.0, wholesalePrice = 10.0)
    /**
     * Beer splits its 10 units into 6 ambient and 4 cold, and sells cold at 25 instead of 20.
     */
    private val beer = ProductEntity(id = 51, storeId = 1, name = "Cerveza", barcode = "222", serverStock = 10.0, price = 20.0,
        temperatureEnabled = true, ambientServerStock = 6.0, coldServerStock = 4.0, coldPrice = 25.0)
    /**
     * Soda has no stock of its own; only its variant 521 holds units, 5 of them.
     */
    private val soda = ProductEntity(id = 52, storeId = 1, name = "Refresco", barcode = "333", serverStock = 0.0, price = 18.0)
    private val sodaSmall = ProductVariantEntity(id = 521, productId = 52, name = "600 ml", barcode = "3331", price = 18.0, serverStock = 5.0)

    @Before
    fun setUp() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Main-thread queries are allowed because runBlocking runs the DAO calls on the test
        // thread.
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        repository = PosRepository(db, Gson())
        db.products().upsertAll(listOf(water, beer, soda,
            ProductEntity(id = 53, storeId = 1, name = "Teléfono", serverStock = 2.0, price = 900.0, hasImei = true),
            ProductEntity(id = 54, storeId = 2, name = "Agua Norte", serverStock = 9.0, price = 13.0),
            ProductEntity(id = 55, storeId = 1, name = "Chicle", serverStock = 0.0, price = 2.0)))
        db.productVariants().upsertAll(listOf(sodaSmall))
    }

    @After
    fun tearDown() = db.close()

    private suspend fun cart() = db.cart().byTicket(repository.ensureActiveTicket().uuid)
    private suspend fun product(id: Long) = db.products().getById(id)!!
    private fun checkoutInput(paid: Double, method: String = "Efectivo", discount: Double = 0.0) =
        CheckoutInput(1, 7, null, discount, true, 16.0, method, paid, notes = " gracias ")

    @Test
    fun addingFollowsTheStoreStockAndPriceRules() = runBlocking {
        // The refusals come from another store's product, an IMEI product, a product with zero
        // stock, and 21 units of water when only 20 exist.
        val refusals = listOf(
            repository.addProduct(product(54), storeId = 1) to "Este producto pertenece a otra sucursal.",
            repository.addProduct(product(53), storeId = 1) to "Los productos con IMEI deben venderse desde la versión web.",
            repository.addProduct(product(55), storeId = 1) to "Esta presentación no tiene existencia.",
            repository.addProduct(water, storeId = 1, quantity = 21.0) to "Solo hay 20 disponibles.",
        )
        refusals.forEach { (result, message) -> assertEquals(message, result.exceptionOrNull()?.message) }

        repository.addProduct(water, storeId = 1, quantity = 5.0).getOrThrow()
        assertEquals(12.0, cart().single().price, 0.0)
        // The sixth unit reaches the wholesale minimum, so the whole line takes the wholesale price.
        repository.addProduct(water, storeId = 1).getOrThrow()
        assertEquals(6.0, cart().single().quantity, 0.0)
        assertEquals(10.0, cart().single().price, 0.0)

        repository.addProduct(beer, storeId = 1, inventoryState = "cold").getOrThrow()
        // Soda is added through variant 521, the only place where it has stock.
        repository.addProduct(sodaStock(), storeId = 1, variantId = 521).getOrThrow()
        // Line keys join product id, variant id (0 when there is none) and inventory state: the
        // cold beer is p51:v0:scold, and the soda variant uses the state "variant".
        val lines = cart().associateBy { it.lineKey }
        assertEquals(25.0, lines.getValue("p51:v0:scold").price, 0.0)
        assertEquals("Cerveza · Fría", lines.getValue("p51:v0:scold").name)
        assertEquals("Refresco · 600 ml", lines.getValue("p52:v521:svariant").name)
        // One cold beer is already in the cart, so 4 more would need 5 of the 4 cold units.
        assertEquals("Solo hay 4 disponibles.", repository.addProduct(beer, 1, 4.0, null, "cold").exceptionOrNull()?.message)
    }

    private suspend fun sodaStock() = product(52)

    @Test
    fun barcodesAddTheProductOrVariantOrSayWhyNot() = runBlocking {
        // The spaces around the scanned code are trimmed, the variant's barcode finds it, and the
        // parent product is returned.
        assertEquals("Refresco", repository.addBarcode(1, " 3331 ").getOrThrow().name)
        assertEquals(521L, cart().single().variantId)
        assertEquals("No se encontró un producto con este código en la sucursal.", repository.addBarcode(1, "999").exceptionOrNull()?.message)
        // Scanning the parent's own barcode is refused when the product has variants.
        assertTrue(repository.addBarcode(1, "333").exceptionOrNull()!!.message!!.contains("tiene presentaciones"))
        // AG1 is water's SKU, so lookup also matches SKUs.
        assertTrue(repository.addBarcode(1, "AG1").isSuccess)
    }

    @Test
    fun cartLinesChangeAndClear() = runBlocking {
        repository.addProduct(water, storeId = 1, quantity = 2.0).getOrThrow()
        repository.addProduct(beer, storeId = 1).getOrThrow()
        val waterLine = cart().first { it.productId == 50L }
        // The stock limit also applies to a typed quantity, so 25 of 20 is refused.
        assertEquals("Solo hay 20 disponibles.", repository.setQuantity(waterLine, 25.0).exceptionOrNull()?.message)
        repository.setQuantity(waterLine, 7.0).getOrThrow()
        // Raising the line to 7 passes the wholesale minimum of 6, so the price drops to 10.
        assertEquals(10.0, cart().first { it.productId == 50L }.price, 0.0)
        // A quantity of 0 removes the line instead of keeping an empty one.
        repository.setQuantity(cart().first { it.productId == 50L }, 0.0).getOrThrow()
        assertEquals(listOf(51L), cart().map { it.productId })
        repository.addProduct(water, storeId = 1).getOrThrow()
        repository.removeProduct(cart().first { it.productId == 51L })
        assertEquals(listOf(50L), cart().map { it.productId })
        repository.clearCart().getOrThrow()
        assertTrue(cart().isEmpty())
    }

    @Test
    fun ticketsKeepTheirOwnCartsAndHandOnTheActiveRole() = runBlocking {
        val first = repository.ensureActiveTicket()
        repository.addProduct(water, storeId = 1).getOrThrow()
        // The second ticket is named by its count, becomes active and starts with an empty cart.
        val second = repository.newTicket().getOrThrow()
        assertEquals("Ticket 2", second.name)
        var state = repository.state.first()
        assertEquals(second.uuid, state.activeTicket?.uuid)
        assertTrue(state.cart.isEmpty())
        repository.selectTicket(first.uuid).getOrThrow()
        assertEquals(first.uuid, repository.ensureActiveTicket().uuid)
        // Deleting the active ticket passes the active role to the one that remains.
        repository.deleteTicket(first.uuid).getOrThrow()
        state = repository.state.first()
        assertEquals(listOf(second.uuid), state.tickets.map { it.uuid })
        assertEquals(second.uuid, state.activeTicket?.uuid)
        assertEquals("El ticket ya no existe.", repository.selectTicket(first.uuid).exceptionOrNull()?.message)
    }

    @Test
    fun createClientQueuesItsCreation() = runBlocking {
        // The name " a " is refused with the missing-name message.
        assertEquals("Escribe el nombre del cliente.", repository.createClient(1, " a ", "", "").exceptionOrNull()?.message)
        val client = repository.createClient(1, " Rosa ", "55", "rosa@x.mx").getOrThrow()
        // A client created offline gets a negative local id and an offlineId, and that offlineId
        // keys its queued CLIENT_CREATE operation.
        assertTrue(client.id < 0)
        val op = db.syncOperations().get(client.offlineId)!!
        assertEquals(SyncOperationType.CLIENT_CREATE, op.type)
        assertTrue(op.payloadJson.contains("\"name\":\"Rosa\""))
    }

    @Test
    fun checkoutChargesTaxAfterTheDiscountAndQueuesTheSale() = runBlocking {
        repository.addProduct(water, storeId = 1, quantity = 5.0).getOrThrow()
        // Checkout needs an open cash session; the refused call keeps the cart, so the later
        // checkout still sells these five waters.
        assertEquals("Abre la caja antes de realizar una venta.", repository.checkout(checkoutInput(100.0)).exceptionOrNull()?.message)
        repository.openCash(1, 7, 500.0, "").getOrThrow()
        // 5 × 12 = 60, less 10 = 50, plus 16 % = 58.
        assertEquals("La cantidad recibida es menor al total.", repository.checkout(checkoutInput(57.0, discount = 10.0)).exceptionOrNull()?.message)
        assertEquals("La suma del pago mixto debe coincidir con el total.",
            repository.checkout(checkoutInput(0.0, "Pago mixto", 10.0).copy(mixedCash = 20.0, mixedCard = 30.0)).exceptionOrNull()?.message)
        val sale = repository.checkout(checkoutInput(100.0, discount = 10.0)).getOrThrow()
        assertEquals(58.0, sale.total, 0.0)
        // Tax is 16 % of the discounted 50, that is 8, and the change is 100 − 58 = 42.
        assertEquals(8.0, sale.tax, 0.0)
        assertEquals(42.0, sale.changeDue, 0.0)
        assertEquals("gracias", sale.notes)
        assertEquals(5.0, db.saleItems().bySale(sale.uuid).single().quantity, 0.0)
        // Selling 5 of 20 leaves 15 available while the sale waits in the queue.
        assertEquals(15.0, product(50).availableStock(), 0.0)
        assertEquals(SyncOperationType.SALE, db.syncOperations().get(sale.uuid)!!.type)
        assertTrue(cart().isEmpty())
        // A discount larger than the subtotal is clamped, so the total is zero.
        repository.addProduct(water, storeId = 1).getOrThrow()
        // 12 − 500 stops at 0, which a card payment of 0 covers.
        assertEquals(0.0, repository.checkout(checkoutInput(0.0, "Tarjeta", 500.0)).getOrThrow().total, 0.0)
    }

    @Test
    fun cashRegisterOpensWithdrawsAndClosesWithItsDifference() = runBlocking {
        assertEquals("Primero abre la caja antes de registrar un retiro.", repository.withdrawCash(1, 7, 10.0, "").exceptionOrNull()?.message)
        assertEquals("El fondo inicial no puede ser negativo.", repository.openCash(1, 7, -1.0, "").exceptionOrNull()?.message)
        repository.openCash(1, 7, 500.0, "fondo").getOrThrow()
        assertEquals("Ya existe una caja abierta.", repository.openCash(1, 7, 100.0, "").exceptionOrNull()?.message)
        assertEquals("Ingresa un monto válido para el retiro.", repository.withdrawCash(1, 7, 0.0, "").exceptionOrNull()?.message)
        repository.withdrawCash(1, 7, 100.0, "proveedor").getOrThrow()
        repository.addProduct(water, storeId = 1, quantity = 10.0).getOrThrow()
        repository.checkout(checkoutInput(200.0)).getOrThrow() // 10 × 10 (wholesale) + 16 % = 116 in cash
        repository.addProduct(water, storeId = 1).getOrThrow()
        repository.checkout(checkoutInput(0.0, "Tarjeta")).getOrThrow() // by card: not in the drawer
        val closed = repository.closeCash(1, 7, 510.0, "").getOrThrow()
        // Expected cash is 500 opening − 100 withdrawn + 116 from the cash sale = 516, so counting
        // 510 gives a difference of −6.
        assertEquals(516.0, closed.expectedAmount!!, 0.001)
        assertEquals(-6.0, closed.differenceAmount!!, 0.001)
        // Closing removes today's open session, so a second close is refused.
        assertNull(db.cashSessions().getOpen(1, Time.today()))
        assertEquals("No hay una caja abierta.", repository.closeCash(1, 7, 1.0, "").exceptionOrNull()?.message)
    }

    @Test
    fun queuedOperationsRetryCancelDeleteAndEdit() = runBlocking {
        repository.openCash(1, 7, 100.0, "").getOrThrow()
        suspend fun sell(quantity: Double): String {
            repository.addProduct(water, storeId = 1, quantity = quantity).getOrThrow()
            return repository.checkout(checkoutInput(0.0, "Tarjeta")).getOrThrow().uuid
        }
        // Every sale here is paid by card with 0 received, so only stock and the queue are
        // affected.
        val cancelled = sell(2.0)
        db.syncOperations().markError(cancelled, "sin red")
        // Retrying resets to 0 the attempt count left by markError.
        repository.retryOperation(cancelled).getOrThrow()
        assertEquals(0, db.syncOperations().get(cancelled)!!.attempts)
        repository.cancelOperation(cancelled).getOrThrow()
        assertEquals("CANCELLED", db.sales().get(cancelled)!!.syncStatus)
        // Cancelling marks the sale CANCELLED and returns its 2 units, so availability is back at
        // 20.
        assertEquals(20.0, product(50).availableStock(), 0.0)

        val deleted = sell(3.0)
        repository.deleteOperation(deleted).getOrThrow()
        assertNull(db.sales().get(deleted))
        // Deleting removes the sale, but its 3 units stay deducted: 20 − 3 = 17.
        assertEquals(17.0, product(50).availableStock(), 0.0)

        val edited = sell(4.0)
        // Editing removes both the sale and its queued operation and puts the 4 units back into
        // the cart, so availability returns to 17.
        repository.editOperation(edited).getOrThrow()
        assertNull(db.sales().get(edited))
        assertNull(db.syncOperations().get(edited))
        assertEquals(4.0, cart().single().quantity, 0.0)
        assertEquals(17.0, product(50).availableStock(), 0.0)

        val withdrawal = repository.withdrawCash(1, 7, 30.0, "").getOrThrow()
        repository.cancelOperation(withdrawal.uuid).getOrThrow()
        assertEquals(0.0, db.cashWithdrawals().totalSince(1, 0), 0.0)
        // Once cancelled, the withdrawal's operation no longer exists, so a second cancel fails.
        assertEquals("El movimiento ya no existe.", repository.cancelOperation(withdrawal.uuid).exceptionOrNull()?.message)
    }

    @Test
    fun demoSeedLoadsTheCatalogAndAnOpenRegister() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val tokens = SecureTokenStore(context)
        // No server is started in this test, and the checks read only what seedDemo wrote to the
        // database.
        val sync = SyncRepository(db, ApiFactory("http://127.0.0.1:9/", tokens).api, SessionStore(context, tokens))
        // The setUp products are cleared, so every product read below comes from the seed.
        db.products().clear()
        sync.seedDemo()
        assertEquals(2.0, product(8).availableStock(), 0.0)
        assertEquals("kilogram", product(10).unit)
        assertEquals(2, db.productVariants().byProduct(12).size)
        assertEquals("Excelente", db.clients().getById(2)!!.creditRating)
        assertNotNull(db.cashSessions().getOpen(1, Time.today()))
        // The seed gives product 3 no available cold units.
        assertEquals(0.0, product(3).coldAvailable(), 0.0)
    }
}
