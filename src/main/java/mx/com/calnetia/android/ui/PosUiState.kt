/*
 * Holds the immutable state of a point-of-sale screen: the user session, a repository snapshot,
 * and the cashier's inputs (search text, category, client, payment split, discount, notes). Lists
 * and totals are not stored. Each getter recomputes them from those fields on every read and keeps
 * only rows for the session's store. The product list, the low-stock list and the selection check
 * all rely on the variant and stock helpers.
 */
package mx.com.calnetia.android.ui

import mx.com.calnetia.android.core.PrinterSettings
import mx.com.calnetia.android.core.Time
import mx.com.calnetia.android.core.UserSession
import mx.com.calnetia.android.data.local.CashSessionEntity
import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity
import mx.com.calnetia.android.data.local.SaleEntity
import mx.com.calnetia.android.data.local.SaleTicketEntity
import mx.com.calnetia.android.data.local.SyncOperationEntity
import mx.com.calnetia.android.data.local.ambientAvailable
import mx.com.calnetia.android.data.local.availableStock
import mx.com.calnetia.android.data.local.coldAvailable
import mx.com.calnetia.android.data.repository.PosRepositoryState
import mx.com.calnetia.android.printing.PrinterDevice

data class PosUiState(
    val session: UserSession = UserSession(),
    val repository: PosRepositoryState = PosRepositoryState(),
    val query: String = "",
    val category: String = "Más vendidos",
    val selectedClientId: Long? = null,
    val paymentMethod: String = "Efectivo",
    val mixedCash: Double = 0.0,
    val mixedCard: Double = 0.0,
    val mixedTransfer: Double = 0.0,
    val discount: Double = 0.0,
    val notes: String = "",
    val busy: Boolean = false,
    val message: String? = null,
    val lastSale: SaleEntity? = null,
    val printerSettings: PrinterSettings = PrinterSettings(),
    val pairedPrinters: List<PrinterDevice> = emptyList()
) {
    /**
     * Catalog base for the other product getters: rows must belong to the session's store, be
     * active and not be deleted.
     */
    val storeProducts: List<ProductEntity> get() = repository.products.filter { it.storeId == session.storeId && it.isActive && !it.isDeleted }

    /**
     * Keeps products with sellable stock that pass both the category test and the trimmed query.
     * "Más vendidos" sorts by soldQuantity descending, then by name. Every other category sorts by
     * name only.
     */
    val products: List<ProductEntity> get() {
        val q = query.trim()
        return storeProducts
            .asSequence()
            .filter { productHasStock(it) }
            .filter { product ->
                val categoryOk = category == "Todos" || category == "Más vendidos" || product.categoryName == category
                val variants = variantsFor(product.id)
                // A product matches when any active variant's name, barcode or sku contains the
                // query, ignoring case.
                val variantOk = variants.any { it.name.contains(q, true) || it.barcode.contains(q, true) || it.sku.contains(q, true) }
                val queryOk = q.isBlank() || product.name.contains(q, true) || product.barcode.contains(q, true) || product.sku.contains(q, true) || variantOk
                categoryOk && queryOk
            }
            .let {
                if (category == "Más vendidos") it.sortedWith(compareByDescending<ProductEntity> { p -> p.soldQuantity }.thenBy { p -> p.name })
                else it.sortedBy { p -> p.name }
            }
            .toList()
    }

    fun variantsFor(productId: Long): List<ProductVariantEntity> = repository.variants.filter { it.productId == productId && it.isActive }

    /**
     * Clamps each negative stock to zero before summing. Example: temperature-enabled, variants 2
     * and -1, ambient 3, cold -4 gives 2 + 0 + 3 + 0 = 5.
     */
    fun productSellableStock(product: ProductEntity): Double {
        val variants = variantsFor(product.id)
        val variantStock = variants.sumOf { it.availableStock().coerceAtLeast(0.0) }
        if (product.temperatureEnabled) {
            return variantStock +
                product.ambientAvailable().coerceAtLeast(0.0) +
                product.coldAvailable().coerceAtLeast(0.0)
        }
        // A product with active variants counts only variant stock, even when that is zero. Its
        // own stock is used only when it has no variants.
        return if (variantStock > 0.0 || variants.isNotEmpty()) variantStock
        else product.availableStock().coerceAtLeast(0.0)
    }

    /**
     * The small threshold keeps floating-point leftovers near zero from counting as stock.
     */
    fun productHasStock(product: ProductEntity): Boolean = productSellableStock(product) > 0.000001

    fun productRequiresSelection(product: ProductEntity): Boolean =
        product.temperatureEnabled || variantsFor(product.id).isNotEmpty()

    val categories: List<String> get() = listOf("Todos") + storeProducts.map { it.categoryName }.filter { it.isNotBlank() }.distinct().sorted() + listOf("Más vendidos")
    val selectedClient: ClientEntity? get() = repository.clients.firstOrNull { it.id == selectedClientId }
    val subtotal: Double get() = repository.cart.sumOf { it.price * it.quantity }
    /**
     * A discount larger than the subtotal gives 0, never a negative value.
     */
    val taxable: Double get() = (subtotal - discount).coerceAtLeast(0.0)
    val tax: Double get() = if (session.taxEnabled) taxable * session.taxPercent / 100.0 else 0.0
    /**
     * Example: subtotal 100, discount 20, tax 16% gives taxable 80, tax 12.8, total 92.8.
     */
    val total: Double get() = taxable + tax
    /**
     * Includes products at exactly the threshold, ordered from least stock upward.
     */
    val lowStock: List<ProductEntity> get() = storeProducts.filter { productSellableStock(it) <= it.lowStockThreshold }.sortedBy { productSellableStock(it) }
    val recentSales: List<SaleEntity> get() = repository.recentSales.filter { it.storeId == session.storeId }
    /**
     * Only a session opened today with status "OPEN" counts, so one left open from an earlier day
     * yields null.
     */
    val currentCash: CashSessionEntity? get() = repository.cashSessions.firstOrNull { it.storeId == session.storeId && it.openDate == Time.today() && it.status == "OPEN" }
    val pendingOperations: List<SyncOperationEntity> get() = repository.pendingOperations
    val tickets: List<SaleTicketEntity> get() = repository.tickets
    val activeTicket: SaleTicketEntity? get() = repository.activeTicket
}
