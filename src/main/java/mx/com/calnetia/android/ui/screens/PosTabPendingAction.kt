/*
 * Supplies the "Pendientes" tab as lazy-list item content: a composable function of LazyItemScope
 * that forwards amber styling, the compact flag and onPending to ActionTab.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.runtime.Composable
import kotlin.Unit

internal class PosTabPendingAction(
    private val compact: Boolean,
    private val onPending: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ActionTab(
            title = "Pendientes",
            icon = Icons.Default.Save,
            accent = TabAmber,
            background = TabAmberSoft,
            border = TabAmber.copy(alpha = 0.28f),
            compact = compact,
            onClick = onPending
        )
    }
}
