/*
 * Supplies the "Devoluciones y cambios" tab as lazy-list item content: a composable function of
 * LazyItemScope that forwards orange styling, the compact flag and onReturns to ActionTab.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import kotlin.Unit

internal class PosTabReturnsAction(
    private val compact: Boolean,
    private val onReturns: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ActionTab(
            title = "Devoluciones y cambios",
            icon = Icons.Default.History,
            accent = TabOrange,
            background = TabOrangeSoft,
            border = TabOrange.copy(alpha = 0.28f),
            compact = compact,
            onClick = onReturns
        )
    }
}
