/*
 * Exercises three demo-mode sections through the UI: the cash register, the pending-sync queue and
 * the Bluetooth printer settings. sell() makes sales straight through the repository, and results
 * are checked in the app's database and printer store.
 */
package mx.com.calnetia.android.ui

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mx.com.calnetia.android.data.local.SyncOperationType
import mx.com.calnetia.android.data.repository.CheckoutInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/** The cash, pending-sync and settings sections in demo mode on a phone (see ShellTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h780dp")
class SectionsTest : AppUiTest() {
    /** A card sale of one Coca-Cola, made through the app's repository as the sell screen does. */
    private fun sell(): String = runBlocking {
        val product = container.database.products().getById(11)!!
        container.posRepository.addProduct(product, 1).getOrThrow()
        // Returns the uuid the tests later look up in the sales table and sync queue; each call
        // queues one more sale.
        container.posRepository.checkout(CheckoutInput(1, 1, null, 0.0, true, 16.0, "Tarjeta", 0.0, notes = "")).getOrThrow().uuid
    }

    @Test
    fun theCashRegisterClosesOpensAndTakesWithdrawals() {
        enterDemo()
        tap("Caja")
        waitFor("Caja abierta")
        tap("Cerrar caja")
        type("Efectivo contado", "480")
        tap("Aceptar")
        waitFor("Caja cerrada")
        waitFor("diferencia -$20.00", substring = true)
        tap("Abrir caja")
        type("Fondo inicial", "300")
        tap("Aceptar")
        waitFor("Caja abierta")
        tap("Retiro")
        type("Monto a retirar", "50")
        tap("Aceptar")
        waitFor("Retiro de caja registrado.")
        // The withdrawal typed on screen must reach the cash withdrawals table as 50.
        assertEquals(50.0, runBlocking { container.database.cashWithdrawals().totalSince(1, 0) }, 0.0)
    }

    @Test
    fun queuedOperationsAreRetriedCancelledDeletedAndEdited() {
        enterDemo()
        val edited = sell()
        // With one queued sale the counter reads "1 pendientes". Every sale below is handled
        // before the next is made, so each button acts on the only queued row.
        tap("1 pendientes")
        waitFor("Pendientes de sincronizar")
        tap("Reintentar")
        waitFor("Movimiento preparado para reintentar.")
        tap("Editar")
        waitFor("La venta volvió al carrito para editarla.")
        // Editing removes the local sale and puts its single line back into the cart with quantity
        // 1.
        runBlocking {
            assertNull(container.database.sales().get(edited))
            assertEquals(1.0, container.database.cart().observeAll().first().single().quantity, 0.0)
        }
        // Otherwise the line returned by the edit would be checked out again with the next sell().
        container.posRepository.let { runBlocking { it.clearCart() } }
        val cancelled = sell()
        tap("Cancelar")
        waitFor("Movimiento cancelado y efectos locales revertidos.")
        // A cancelled sale is kept with status CANCELLED, while a deleted one disappears, as the
        // next block checks.
        assertEquals("CANCELLED", runBlocking { container.database.sales().get(cancelled)!!.syncStatus })
        val deleted = sell()
        tap("Eliminar")
        waitFor("Movimiento eliminado.")
        runBlocking {
            assertNull(container.database.sales().get(deleted))
            // With no SALE left in the queue, the section can report that everything is
            // synchronized.
            assertEquals(emptyList<String>(), container.database.syncOperations().pending().map { it.type }.filter { it == SyncOperationType.SALE })
        }
        waitFor("Todo está sincronizado.")
    }

    @Test
    fun settingsPickAPairedPrinterAndSalesPrintOnIt() {
        // The permission and a bonded device named "Impresora Caja" are set up on Robolectric's
        // shadows before the app lists paired devices.
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("Impresora Caja")
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setBondedDevices(setOf(printer))
        enterDemo()
        sell()
        tapLast("Más")
        tap("Ver e imprimir")
        tapIcon("Imprimir")
        // With no printer chosen yet, printing is refused with this message.
        waitFor("Selecciona una impresora Bluetooth en Ajustes.")
        tapIcon("Descartar")
        tap("Cerrar")
        tapIcon("Ajustes")
        tap("Buscar impresoras vinculadas")
        tap("Impresora Caja (00:11:22:33:44:55)")
        waitFor("Impresora Impresora Caja seleccionada.")
        // onNode needs exactly one toggleable node on the settings screen. It is the auto-print
        // switch whose stored state the next wait reads from printerStore.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        until("auto-print on") { runBlocking { container.printerStore.settings.first().autoPrint } }
        tapIcon("Descartar")
        tapLast("Más")
        tap("Ver e imprimir")
        tapIcon("Imprimir")
        waitFor("Ticket enviado a la impresora.")
    }
}
