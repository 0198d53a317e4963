/*
 * Draws one inventory row in a lazy list. It looks up the product at the given index, asks the
 * shared UI state for its sellable stock, and passes both to InventoryRow. The work is skipped
 * when neither the scope nor the index changed.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.ui.PosUiState

class InventoryItemContent(
    private val items: List<ProductEntity>,
    private val state: PosUiState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        flags: Int,
    ) {
        // Skip recomposition when the scope and index have not changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = flags
        // A scope change lands in the low bits (0x4 if changed, 0x2 if the same), and an index
        // change lands in the next pair (0x20 if changed, 0x10 if the same).
        if (flags and 6 == 0) {
            dirty = flags or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (flags and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Dirty 0x92 masks to 0x92 and the xor gives 0, which allows a skip. Dirty 0x12 leaves
        // 0x80, so the body always runs.
        if (dirty and 0x93 xor 0x92 != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // items.get throws for an index outside the list.
            val product = items.get(index)
            composer.startReplaceGroup(734430697)
            // The stock is recomputed on every run of this body, not remembered.
            val productSellableStock = state.productSellableStock(product)
            InventoryRow(product, productSellableStock, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
