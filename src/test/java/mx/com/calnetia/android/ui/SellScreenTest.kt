/*
 * Tests the sell screen in demo mode: catalog filters and search, adding products by presentation,
 * by weight and past the stock limit, barcode entry, cart edits and tickets, and a checkout with
 * discount, new client and mixed payment. A wide-window class also charges by card from the cart
 * panel. Helpers read the active ticket's cart straight from the database, so assertions check
 * stored state rather than the screen.
 */
package mx.com.calnetia.android.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.SyncOperationType
import mx.com.calnetia.android.data.local.availableStock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sell screen in demo mode on a phone (320 dp wide, see ShellTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h780dp")
class SellScreenTest : AppUiTest() {
    /**
     * Reads one snapshot of the cart flow and keeps the active ticket's lines. With no active
     * ticket the filter compares against null, so only lines without a ticket remain.
     */
    private fun cart(): List<CartItemEntity> = runBlocking {
        val ticket = container.database.tickets().getActive()
        container.database.cart().observeAll().first().filter { it.ticketId == ticket?.uuid }
    }

    private fun search(text: String) {
        waitFor("disp", substring = true)
        // Takes the first editable node on screen as the catalog search. The text is replaced, not
        // appended, so successive searches don't mix.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)
    }

    private fun scrollTo(text: String) {
        // Scrolls the first scrollable container until a node containing the text is composed, so
        // the following tap can find it.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true))
        compose.waitForIdle()
    }

    @Test
    fun catalogFiltersByCategorySearchAndStock() {
        enterDemo()
        tap("Más vendidos")
        tapLast("Snacks")
        waitFor("Viki Chamoy 1 pieza")
        // Product 9's stock is set to zero in the database without any tap. The next wait expects
        // "Paleta Intenso 1 pieza" to leave the catalog from that change alone.
        runBlocking { container.database.products().setServerStock(9, 0.0, "") }
        waitGone("Paleta Intenso 1 pieza")
        // The search must match a SKU here and a barcode further down, not only names.
        search("SAB170")
        waitFor("Sabritas Original")
        waitGone("Viki Chamoy 1 pieza")
        tap("Todos")
        search("7501064199769")
        waitFor("Viki Chamoy 1 pieza")
    }

    @Test
    fun addingAsksForPresentationsAndKilogramsAndShowsRefusals() {
        enterDemo()
        search("Sabritas")
        tapProduct("Sabritas Original")
        // Choosing the "170 g" presentation must add variant 1202 to the cart.
        tap("170 g", substring = true)
        until("cart().any { it.variantId == 1202L }") { cart().any { it.variantId == 1202L } }
        search("Quesillo")
        tapProduct("Quesillo fresco")
        // The kilogram dialog shows the available amount in its label; the 1.5 typed is stored as
        // quantity 1.5 of product 10.
        type("Kilogramos (hay 12.5)", "1.5")
        tap("Aceptar")
        until("cart().any { it.productId == 10L && it.quantity == 1.5 }") { cart().any { it.productId == 10L && it.quantity == 1.5 } }
        search("Viki")
        tapProduct("Viki Chamoy 1 pieza")
        until("one Viki") { cart().any { it.productId == 8L } }
        tapProduct("Viki Chamoy 1 pieza")
        until("two Viki") { cart().any { it.productId == 8L && it.quantity == 2.0 } }
        tapProduct("Viki Chamoy 1 pieza")
        // Only two are available, so the third tap is refused and the quantity stays at 2.
        waitFor("Solo hay 2 disponibles.")
        assertEquals(2.0, cart().first { it.productId == 8L }.quantity, 0.0)
    }

    @Test
    fun scannedCodesAddTheVariantOrSayWhyNot() {
        enterDemo()
        tapIcon("Escanear")
        type("Código de barras", "7501011115002")
        tap("Agregar")
        waitFor("Sabritas Original agregado")
        // The scanned code must map to variant 1201, and single() also checks it is the only cart
        // line.
        assertEquals(1201L, cart().single().variantId)
        tapIcon("Escanear")
        type("Código de barras", "000")
        tap("Agregar")
        waitFor("No se encontró un producto con este código en la sucursal.")
    }

    @Test
    fun cartLinesChangeClearAndTicketsSwitch() {
        enterDemo()
        search("Coca")
        tapProduct("Coca-Cola 600 ml")
        scrollTo("producto(s)")
        tap("1 producto(s)")
        tapIcon("Más")
        until("cart().singleOrNull()?.quantity == 2.0") { cart().singleOrNull()?.quantity == 2.0 }
        // Each line shows unit price · line total: 2 × $19.00 = $38.00.
        waitFor("$19.00 · $38.00")
        tapIcon("Menos")
        until("one left") { cart().singleOrNull()?.quantity == 1.0 }
        waitFor("$19.00 · $19.00")
        tapIcon("Menos")
        // "Menos" on a quantity of 1 removes the line instead of leaving 0.
        until("cart().isEmpty()") { cart().isEmpty() }
        tapIcon("Cerrar")
        tapProduct("Coca-Cola 600 ml")
        search("Doritos")
        tapProduct("Doritos Nacho 155 g")
        until("cart().size == 2") { cart().size == 2 }
        scrollTo("producto(s)")
        tap("2 producto(s)")
        tapIcon("Quitar")
        until("cart().size == 1") { cart().size == 1 }
        tapIcon("Opciones de ticket")
        tap("Vaciar carrito")
        tapLast("Vaciar")
        until("cart().isEmpty()") { cart().isEmpty() }
        tapIcon("Cerrar")

        tap("Pendientes")
        tap("Nuevo ticket")
        // After the new ticket appears, the first one is tapped again, and the active ticket read
        // back from the repository must be Ticket 1.
        waitFor("Ticket 2 creado.")
        tap("Ticket 1")
        until("runBlocking { container.posRepository.ensureActiveTicket().name } == 'Ticket 1'") { runBlocking { container.posRepository.ensureActiveTicket().name } == "Ticket 1" }
        tap("Pendientes")
        tap("Guardar pendiente")
        // Saving an empty cart as pending is refused.
        waitFor("El carrito está vacío.")
    }

    @Test
    fun discountMixedPaymentNewClientAndCheckout() {
        enterDemo()
        search("Coca")
        tapProduct("Coca-Cola 600 ml")
        until("one Coca-Cola") { cart().size == 1 }
        tapProduct("Coca-Cola 600 ml")
        until("two Coca-Cola") { cart().singleOrNull()?.quantity == 2.0 }
        scrollTo("producto(s)")
        tapIcon("Crear cliente")
        type("Nombre", "Rosa Díaz")
        tap("Guardar")
        until("runBlocking { container.database.clients().observeAll().first() }.any { it.name == 'Rosa Díaz' }") { runBlocking { container.database.clients().observeAll().first() }.any { it.name == "Rosa Díaz" } }
        tap("1 producto(s)")
        // The two Coca-Colas at $19.00 make the 38.00 that the discount of 8 applies to.
        tap("Descuento")
        type("Monto de descuento", "8")
        tap("Aceptar")
        waitFor("$34.80", substring = true) // (38 − 8) + 16 %
        tap("Efectivo")
        tap("Pago mixto")
        type("Efectivo", "20")
        type("Transferencia", "10")
        // 20 in cash plus 10 by transfer is 30, short of 34.80, so the charge below is refused
        // with the mixed-payment message.
        tap("Aceptar")
        tapIcon("Cerrar")
        scrollTo("Cobrar")
        tap("Cobrar $34.80")
        waitFor("La suma del pago mixto", substring = true)
        tap("Cancelar")
        scrollTo("producto(s)")
        tap("1 producto(s)")
        tap("Pago mixto")
        // With the 20 in cash kept, 14.80 by transfer brings the parts to 34.80 and the charge
        // goes through.
        type("Transferencia", "14.80")
        tap("Aceptar")
        tapIcon("Cerrar")
        scrollTo("Cobrar")
        tap("Cobrar $34.80")
        tap("Confirmar cobro")
        waitFor("Venta registrada")
        runBlocking {
            val sale = container.database.sales().observeRecent().first().single()
            assertEquals(34.80, sale.total, 0.001)
            assertEquals(14.80, sale.mixedTransfer, 0.001)
            assertEquals("Rosa Díaz", sale.clientName)
            // The available stock must reflect the two units sold.
            assertEquals(38.0, container.database.products().getById(11)!!.availableStock(), 0.0)
            // The sale is queued for sync under its own uuid as a SALE.
            assertEquals(SyncOperationType.SALE, container.database.syncOperations().get(sale.uuid)!!.type)
        }
        assertTrue(cart().isEmpty())
        tap("Cerrar")
        waitGone("Venta registrada")
    }
}

/**
 * On a landscape window 1280 dp wide, the product is tapped without searching and the client and
 * payment are set in the cart panel without opening a cart sheet.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class WideSellScreenTest : AppUiTest() {
    @Test
    fun theCartPanelPicksAClientAPaymentAndChargesByCard() {
        enterDemo()
        tapProduct("Coca-Cola 600 ml")
        waitFor("1 producto(s)")
        tap("Cliente frecuente")
        tap("María López")
        waitFor("María López")
        tap("Pago mixto")
        tap("Tarjeta")
        tap("Aceptar")
        // One Coca-Cola at $19.00 plus 16 % tax: 19 × 1.16 = 22.04.
        tap("Cobrar $22.04")
        tap("Confirmar cobro")
        waitFor("Venta registrada")
        runBlocking {
            val sale = container.database.sales().observeRecent().first().single()
            assertEquals("Tarjeta", sale.paymentMethod)
            assertEquals("María López", sale.clientName)
        }
    }
}
