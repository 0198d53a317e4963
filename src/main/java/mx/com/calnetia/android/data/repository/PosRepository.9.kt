package mx.com.calnetia.android.data.repository

import com.google.gson.JsonParser
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity
import mx.com.calnetia.android.data.local.SaleEntity
import mx.com.calnetia.android.data.local.SaleItemEntity
import mx.com.calnetia.android.data.local.ambientAvailable
import mx.com.calnetia.android.data.local.availableStock
import mx.com.calnetia.android.data.local.coldAvailable

class PosRepository(private val db: AppDatabase) {

    private data class CatalogState(
        val products: List<ProductEntity>,
        val variants: List<ProductVariantEntity>,
        val categories: List<String>,
        val clients: List<ClientEntity>,
        val allCart: List<CartItemEntity>
    )

    private data class CoreState(
        val catalog: CatalogState,
        val sales: List<SaleEntity>
    )

    /**
     * Variant sales move only the variant's pending stock. Other sales move the product total, and
     * temperature-enabled products also move the cold or ambient bucket.
     */
    private suspend fun applyLocalStockDelta(item: SaleItemEntity, delta: Double) {
        val variantId = item.variantId ?: 0L
        if (variantId > 0L) {
            db.productVariants().addPendingDelta(variantId, delta)
            return
        }
        db.products().addPendingDelta(item.productId, delta)
        /**
         * If the product row is gone, only the total delta has been applied.
         */
        val product = db.products().getById(item.productId) ?: return
        if (!product.temperatureEnabled) return
        /**
         * Any state other than "cold" counts against ambient stock.
         */
        if (item.inventoryState == "cold") {
            db.products().addColdPendingDelta(item.productId, delta)
        } else {
            db.products().addAmbientPendingDelta(item.productId, delta)
        }
    }

    private suspend fun resolveSelection(
        product: ProductEntity,
        variantId: Long?,
        inventoryState: String,
        quantity: Double
    ): ResolvedSelection {
        val selectedVariantId = variantId ?: 0L
        if (selectedVariantId <= 0L) {
            // Cold is honoured only when the product tracks temperature. Anything else falls back
            // to ambient.
            val state = if (inventoryState == "cold" && product.temperatureEnabled) "cold" else "ambient"
            val isCold = state == "cold"
            return ResolvedSelection(
                cartKey = cartKey(product.id, null, state),
                variantId = null,
                inventoryState = state,
                productNameSnapshot = if (product.temperatureEnabled) product.name + " · " + if (isCold) "Fría" else "Ambiente" else product.name,
                barcodeSnapshot = product.barcode,
                unitPrice = if (isCold) product.coldPrice else priceFor(product, quantity),
                unitCost = product.cost,
                effectiveAvailable = if (isCold) product.coldAvailable else product.ambientAvailable
            )
        }

        val variant = db.productVariants().getById(selectedVariantId)
            ?: error("La variante seleccionada ya no existe.")
        // Throws if the variant belongs to another product or is inactive.
        require(variant.productId == product.id && variant.isActive) { "La variante no corresponde al producto." }
        return ResolvedSelection(
            cartKey = cartKey(product.id, selectedVariantId, "variant"),
            variantId = selectedVariantId,
            inventoryState = "variant",
            productNameSnapshot = "${product.name} · ${variant.name}",
            barcodeSnapshot = variant.barcode.ifBlank { product.barcode },
            unitPrice = variant.price,
            unitCost = variant.cost,
            effectiveAvailable = variant.availableStock
        )
    }

    private fun cartKey(productId: Long, variantId: Long?, inventoryState: String): String {
        val v = variantId ?: 0L
        // A positive variant id outranks the state. Product 12 with no variant and state "x" gives
        // "p12:v0:sambient".
        val state = when {
            v > 0L -> "variant"
            inventoryState == "cold" -> "cold"
            else -> "ambient"
        }
        return "p$productId:v$v:s$state"
    }

    /**
     * Returns null for malformed JSON, a missing "cash" object or a missing field.
     */
    internal fun cashSessionUuidFromClosePayload(json: String): String? = runCatching {
        val root = JsonParser.parseString(json).asJsonObject
        root.getAsJsonObject("cash")?.get("session_offline_id")?.asString
    }.getOrNull()

    private fun priceFor(product: ProductEntity, quantity: Double): Double {
        // A minimum of 0 would make every sale wholesale, so it is ignored. With a minimum of 6, a
        // quantity of 6 qualifies.
        return if (product.wholesaleEnabled && product.wholesaleMinQty > 0 && quantity >= product.wholesaleMinQty) {
            product.wholesalePrice
        } else {
            product.price
        }
    }

    /**
     * Ties round to even, so 0.125 gives 0.12.
     */
    private fun round2(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0
    private fun round3(value: Double): Double = kotlin.math.round(value * 1000.0) / 1000.0
    /**
     * 2.0 prints as "2" and 1.5 as "1.500".
     */
    private fun formatQuantity(value: Double): String = if (value % 1.0 == 0.0) value.toInt().toString() else "%.3f".format(value)
}
