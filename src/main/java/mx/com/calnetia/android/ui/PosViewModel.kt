/*
 * Drives the point-of-sale screen by holding the cashier's inputs (search, category, client,
 * payment split, discount, notes) in private state flows and merging them, with session,
 * repository and printer settings from the container, into one `state` flow for the UI. Each
 * public action launches a coroutine on `viewModelScope` that calls the POS repository and reports
 * failures, and some successes, through the single `message` slot. Operations that change
 * server-relevant data then call `requestImmediateSync`, which syncs directly or hands off to the
 * background scheduler. Checkout reads one snapshot of `state`, resets the sale inputs on success
 * and can auto-print the ticket.
 */
package mx.com.calnetia.android.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mx.com.calnetia.android.AppContainer
import mx.com.calnetia.android.core.PrinterSettings
import mx.com.calnetia.android.core.UserSession
import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.SaleEntity
import mx.com.calnetia.android.data.repository.CheckoutInput
import mx.com.calnetia.android.data.repository.PosRepositoryState
import mx.com.calnetia.android.printing.EscPosTicketBuilder
import mx.com.calnetia.android.printing.PrinterDevice
import mx.com.calnetia.android.sync.SyncScheduler

class PosViewModel(
    private val container: AppContainer
) : ViewModel() {
    private val query = MutableStateFlow("")
    /**
     * Starting category. It is not reset after checkout, so the cashier's chosen category survives
     * from sale to sale.
     */
    private val category = MutableStateFlow("Más vendidos")
    private val clientId = MutableStateFlow<Long?>(null)
    /**
     * Default method. `checkout` sets it back to this same value after each successful sale.
     */
    private val payment = MutableStateFlow("Efectivo")
    private val mixedCash = MutableStateFlow(0.0)
    private val mixedCard = MutableStateFlow(0.0)
    private val mixedTransfer = MutableStateFlow(0.0)
    private val discount = MutableStateFlow(0.0)
    private val notes = MutableStateFlow("")
    /**
     * Set only around `checkout`, which returns early while it is true so a second tap does not
     * start a parallel checkout.
     */
    private val busy = MutableStateFlow(false)
    /**
     * A single slot shared by every action, so a newer message replaces an older one that has not
     * yet been shown or cleared.
     */
    private val message = MutableStateFlow<String?>(null)
    private val lastSale = MutableStateFlow<SaleEntity?>(null)
    /**
     * Replaced only by `refreshPrinters`. It starts empty until that method runs.
     */
    private val pairedPrinters = MutableStateFlow<List<PrinterDevice>>(emptyList())

    /**
     * The typed `combine` overloads take at most five flows, so the thirteen local inputs are
     * bundled in stages before being merged into `PosUiState`.
     */
    internal data class PrimaryInputs(
        val query: String,
        val category: String,
        val clientId: Long?,
        val payment: String,
        val mixedCash: Double,
        val mixedCard: Double,
        val mixedTransfer: Double,
        val discount: Double
    )

    internal data class PaymentInputs(
        val method: String,
        val cash: Double,
        val card: Double,
        val transfer: Double
    )

    internal data class SecondaryInputs(
        val notes: String,
        val busy: Boolean,
        val message: String?,
        val lastSale: SaleEntity?,
        val pairedPrinters: List<PrinterDevice>
    )

    internal data class Environment(
        val session: UserSession,
        val repository: PosRepositoryState,
        val printerSettings: PrinterSettings
    )

    /**
     * Folds the four payment flows into one value so that `primaryInputs` stays within the
     * five-flow limit.
     */
    private val paymentInputs = combine(
        payment,
        mixedCash,
        mixedCard,
        mixedTransfer
    ) { payment, cash, card, transfer ->
        PaymentInputs(
            method = payment,
            cash = cash,
            card = card,
            transfer = transfer
        )
    }

    private val primaryInputs = combine(
        query,
        category,
        clientId,
        paymentInputs,
        discount
    ) { query, category, clientId, paymentInputs, discount ->
        PrimaryInputs(
            query = query,
            category = category,
            clientId = clientId,
            payment = paymentInputs.method,
            mixedCash = paymentInputs.cash,
            mixedCard = paymentInputs.card,
            mixedTransfer = paymentInputs.transfer,
            discount = discount
        )
    }

    private val secondaryInputs = combine(
        notes,
        busy,
        message,
        lastSale,
        pairedPrinters
    ) { notes, busy, message, lastSale, pairedPrinters ->
        SecondaryInputs(
            notes = notes,
            busy = busy,
            message = message,
            lastSale = lastSale,
            pairedPrinters = pairedPrinters
        )
    }

    /**
     * Values owned by the container. The session supplies the store and user ids, the repository
     * supplies the cart, and the printer settings supply the address used by every action.
     */
    private val environment = combine(
        container.sessionStore.session,
        container.posRepository.state,
        container.printerStore.settings
    ) { session, repository, printerSettings ->
        Environment(
            session = session,
            repository = repository,
            printerSettings = printerSettings
        )
    }

    /**
     * With `WhileSubscribed(5_000)` the upstream flows stop five seconds after the last collector
     * leaves. The methods below read `state.value`, which holds the last merged value, or the
     * default `PosUiState()` before the first emission.
     */
    val state: StateFlow<PosUiState> = combine(
        environment,
        primaryInputs,
        secondaryInputs
    ) { environment, primaryInputs, secondaryInputs ->
        PosUiState(
            session = environment.session,
            repository = environment.repository,
            query = primaryInputs.query,
            category = primaryInputs.category,
            selectedClientId = primaryInputs.clientId,
            paymentMethod = primaryInputs.payment,
            mixedCash = primaryInputs.mixedCash,
            mixedCard = primaryInputs.mixedCard,
            mixedTransfer = primaryInputs.mixedTransfer,
            discount = primaryInputs.discount,
            notes = secondaryInputs.notes,
            busy = secondaryInputs.busy,
            message = secondaryInputs.message,
            lastSale = secondaryInputs.lastSale,
            printerSettings = environment.printerSettings,
            pairedPrinters = secondaryInputs.pairedPrinters
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PosUiState())

    init {
        viewModelScope.launch {
            // Runs once per ViewModel instance so that cart actions have a ticket to work on. Its
            // result is not inspected.
            container.posRepository.ensureActiveTicket()
        }
    }

    fun setQuery(value: String) { query.value = value }
    fun setCategory(value: String) { category.value = value }
    fun selectClient(value: Long?) { clientId.value = value }
    fun setPayment(value: String) {
        payment.value = value
        // The match ignores case. Choosing any other method, for example "Tarjeta", zeroes the
        // split so that no stale mixed amounts reach `CheckoutInput`.
        if (!value.equals("Pago mixto", ignoreCase = true)) {
            mixedCash.value = 0.0
            mixedCard.value = 0.0
            mixedTransfer.value = 0.0
        }
    }
    /**
     * Switches the method to mixed payment and clamps each part at zero. For example, (-5.0,
     * 100.0, 0.0) is stored as (0.0, 100.0, 0.0).
     */
    fun setMixedPayment(cash: Double, card: Double, transfer: Double) {
        payment.value = "Pago mixto"
        mixedCash.value = cash.coerceAtLeast(0.0)
        mixedCard.value = card.coerceAtLeast(0.0)
        mixedTransfer.value = transfer.coerceAtLeast(0.0)
    }
    /**
     * A negative discount is stored as 0.0. There is no upper bound here.
     */
    fun setDiscount(value: Double) { discount.value = value.coerceAtLeast(0.0) }
    fun setNotes(value: String) { notes.value = value }
    fun clearMessage() { message.value = null }
    fun showInfo(value: String) { message.value = value }
    fun clearLastSale() { lastSale.value = null }
    /** A suggestion chip narrows the catalog search to that product. */
    fun selectCatalogSuggestion(product: ProductEntity) { query.value = product.name }

    /**
     * The store id comes from the current state snapshot. Only a failure posts a message, and
     * `inventoryState` is passed through to the repository unchanged.
     */
    fun addProduct(
        product: ProductEntity,
        quantity: Double = 1.0,
        variantId: Long? = null,
        inventoryState: String = "ambient"
    ) {
        viewModelScope.launch {
            val storeId = state.value.session.storeId
            container.posRepository.addProduct(product, storeId, quantity, variantId, inventoryState).onFailure {
                message.value = it.message
            }
        }
    }

    /**
     * Unlike `addProduct`, a successful scan also posts a confirmation that uses the name of the
     * product the repository found for the barcode.
     */
    fun scanBarcode(barcode: String) {
        viewModelScope.launch {
            val storeId = state.value.session.storeId
            container.posRepository.addBarcode(storeId, barcode).onSuccess {
                message.value = "${it.name} agregado"
            }.onFailure {
                message.value = it.message
            }
        }
    }

    fun setQuantity(item: CartItemEntity, value: Double) {
        viewModelScope.launch {
            container.posRepository.setQuantity(item, value).onFailure { message.value = it.message }
        }
    }

    fun removeProduct(item: CartItemEntity) {
        viewModelScope.launch { container.posRepository.removeProduct(item) }
    }

    fun clearCart() {
        viewModelScope.launch {
            container.posRepository.clearCart().onFailure { message.value = it.message }
        }
    }

    fun newTicket() {
        viewModelScope.launch {
            container.posRepository.newTicket().onSuccess {
                message.value = "${it.name} creado."
            }.onFailure { message.value = it.message }
        }
    }

    fun selectTicket(uuid: String) {
        viewModelScope.launch {
            container.posRepository.selectTicket(uuid).onFailure { message.value = it.message }
        }
    }

    fun deleteTicket(uuid: String) {
        viewModelScope.launch {
            container.posRepository.deleteTicket(uuid).onFailure { message.value = it.message }
        }
    }

    /**
     * On success the new client becomes the selected client, the caller's callback receives the
     * entity, and a sync is requested. On failure only the message is set, and the callback is not
     * called.
     */
    fun createClient(name: String, phone: String, email: String, onCreated: (ClientEntity) -> Unit = {}) {
        viewModelScope.launch {
            val storeId = state.value.session.storeId
            container.posRepository.createClient(storeId, name, phone, email).onSuccess {
                clientId.value = it.id
                onCreated(it)
                requestImmediateSync()
            }.onFailure { message.value = it.message }
        }
    }

    /**
     * Writes no data. It only picks the message, based on whether the cart in the current state is
     * empty.
     */
    fun savePendingCart() {
        message.value = if (state.value.repository.cart.isEmpty()) {
            "El carrito está vacío."
        } else {
            "El ticket quedó guardado en este dispositivo. Puedes cambiar de ticket y volver después."
        }
    }

    /**
     * The guard is checked before launching, and `busy` goes back to false after either the
     * success or the failure branch has finished.
     */
    fun checkout(amountReceived: Double) {
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            // Every field of `CheckoutInput` comes from this one snapshot, so inputs changed
            // during the suspend call do not mix into the sale.
            val current = state.value
            val input = CheckoutInput(
                storeId = current.session.storeId,
                userId = current.session.userId,
                client = current.selectedClient,
                discount = current.discount,
                taxEnabled = current.session.taxEnabled,
                taxPercent = current.session.taxPercent,
                paymentMethod = current.paymentMethod,
                amountReceived = amountReceived,
                mixedCash = current.mixedCash,
                mixedCard = current.mixedCard,
                mixedTransfer = current.mixedTransfer,
                notes = current.notes
            )
            // On success the sale inputs return to their initial defaults and the client selection
            // is cleared. The query and category are kept.
            container.posRepository.checkout(input).onSuccess {
                lastSale.value = it
                discount.value = 0.0
                notes.value = ""
                payment.value = "Efectivo"
                mixedCash.value = 0.0
                mixedCard.value = 0.0
                mixedTransfer.value = 0.0
                clientId.value = null
                requestImmediateSync()
                // Uses the printer settings from the snapshot taken before checkout. With
                // `silentSuccess` only print failures post a message, so the printer does not
                // overwrite the checkout outcome with a success notice.
                if (current.printerSettings.autoPrint && current.printerSettings.address.isNotBlank()) {
                    printSaleInternal(it, silentSuccess = true)
                }
            }.onFailure { message.value = it.message }
            busy.value = false
        }
    }

    /**
     * On success nothing is posted to `message`; only a sync is requested. `closeCash` follows the
     * same pattern.
     */
    fun openCash(amount: Double, notesValue: String) {
        viewModelScope.launch {
            val session = state.value.session
            container.posRepository.openCash(session.storeId, session.userId, amount, notesValue).onSuccess {
                requestImmediateSync()
            }.onFailure { message.value = it.message }
        }
    }

    fun closeCash(amount: Double, notesValue: String) {
        viewModelScope.launch {
            val session = state.value.session
            container.posRepository.closeCash(session.storeId, session.userId, amount, notesValue).onSuccess {
                requestImmediateSync()
            }.onFailure { message.value = it.message }
        }
    }

    /**
     * Unlike opening and closing the cash drawer, a withdrawal confirms success with a message
     * before it requests a sync.
     */
    fun withdrawCash(amount: Double, details: String) {
        viewModelScope.launch {
            val session = state.value.session
            container.posRepository.withdrawCash(session.storeId, session.userId, amount, details)
                .onSuccess {
                    message.value = "Retiro de caja registrado."
                    requestImmediateSync()
                }.onFailure { message.value = it.message }
        }
    }

    /**
     * Retrying also requests a sync so that the re-queued operation is sent right away. Cancel,
     * delete and edit below only post a message.
     */
    fun retryOperation(uuid: String) {
        viewModelScope.launch {
            container.posRepository.retryOperation(uuid).onSuccess {
                message.value = "Movimiento preparado para reintentar."
                requestImmediateSync()
            }.onFailure { message.value = it.message }
        }
    }

    fun cancelOperation(uuid: String) {
        viewModelScope.launch {
            container.posRepository.cancelOperation(uuid).onSuccess {
                message.value = "Movimiento cancelado y efectos locales revertidos."
            }.onFailure { message.value = it.message }
        }
    }

    fun deleteOperation(uuid: String) {
        viewModelScope.launch {
            container.posRepository.deleteOperation(uuid).onSuccess {
                message.value = "Movimiento eliminado."
            }.onFailure { message.value = it.message }
        }
    }

    fun editOperation(uuid: String) {
        viewModelScope.launch {
            container.posRepository.editOperation(uuid).onSuccess {
                message.value = "La venta volvió al carrito para editarla."
            }.onFailure { message.value = it.message }
        }
    }

    /**
     * Demo and unauthenticated sessions return before anything is launched, so they never reach
     * the network or the scheduler.
     */
    private fun requestImmediateSync() {
        val session = state.value.session
        if (!session.authenticated || session.demoMode) return

        viewModelScope.launch {
            // Takes the first value of the online flow. Any exception while reading it counts as
            // offline, which routes the work to the scheduler.
            val isOnline = runCatching { container.networkMonitor.online.first() }.getOrDefault(false)
            if (!isOnline) {
                SyncScheduler.requestNow(containerContext())
                return@launch
            }

            val result = container.syncRepository.syncNow()
            if (result.isFailure) {
                // Si la sincronización directa falla, se delega al programador en segundo plano.
                SyncScheduler.requestNow(containerContext())
            }
        }
    }

    /**
     * Runs synchronously rather than in a coroutine. An empty result still replaces the previous
     * list before the message is set.
     */
    fun refreshPrinters() {
        pairedPrinters.value = container.bluetoothPrinter.pairedPrinters()
        if (pairedPrinters.value.isEmpty()) {
            message.value = "No se encontraron impresoras Bluetooth vinculadas o falta permiso de conexión."
        }
    }

    /**
     * Stores both name and address. Printing reads only the address, through
     * `state.printerSettings`.
     */
    fun selectPrinter(device: PrinterDevice) {
        viewModelScope.launch {
            container.printerStore.select(device.name, device.address)
            message.value = "Impresora ${device.name} seleccionada."
        }
    }

    /**
     * Persists the flag that `checkout` checks, together with a non-blank address, before it
     * auto-prints.
     */
    fun setAutoPrint(enabled: Boolean) {
        viewModelScope.launch { container.printerStore.setAutoPrint(enabled) }
    }

    fun printSale(sale: SaleEntity) {
        viewModelScope.launch { printSaleInternal(sale, silentSuccess = false) }
    }

    /**
     * `silentSuccess` hides both the success notice and the two early-return notices, but a
     * failure from the printer is always shown. For example, an auto-print for a sale with no
     * stored items returns without any message.
     */
    private suspend fun printSaleInternal(sale: SaleEntity, silentSuccess: Boolean) {
        val current = state.value
        val address = current.printerSettings.address
        if (address.isBlank()) {
            if (!silentSuccess) message.value = "Selecciona una impresora Bluetooth en Ajustes."
            return
        }
        // Items are loaded from the database by sale uuid rather than taken from the cart, so a
        // past sale passed to `printSale` can also be reprinted.
        val items = container.database.saleItems().bySale(sale.uuid)
        if (items.isEmpty()) {
            if (!silentSuccess) message.value = "No se encontraron las partidas de la venta."
            return
        }

        // When the session's store name is blank, "CalneTia" is printed in its place.
        val ticket = EscPosTicketBuilder.saleTicket(
            storeName = current.session.storeName.ifBlank { "CalneTia" },
            sale = sale,
            items = items
        )

        container.bluetoothPrinter.print(address, ticket)
            .onSuccess {
                if (!silentSuccess) message.value = "Ticket enviado a la impresora."
            }
            .onFailure {
                // Falls back to a fixed text when the failure carries no message.
                message.value = it.message ?: "No fue posible imprimir el ticket."
            }
    }

    /**
     * The app context from the container, passed to `SyncScheduler` when sync work is handed to
     * the background.
     */
    private fun containerContext(): Context = container.appContext
}
