/*
 * Supplies the "Historial" tab as lazy-list item content: a composable function of LazyItemScope
 * that forwards blue styling, the compact flag and onHistory to ActionTab.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import kotlin.Unit

internal class PosTabHistoryAction(
    private val compact: Boolean,
    private val onHistory: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ActionTab(
            title = "Historial",
            icon = Icons.Default.History,
            accent = TabBlue,
            background = TabBlueSoft,
            border = TabBlue.copy(alpha = 0.28f),
            compact = compact,
            onClick = onHistory
        )
    }
}
