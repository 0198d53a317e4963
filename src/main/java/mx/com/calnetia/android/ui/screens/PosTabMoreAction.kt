/*
 * Shows a "Más" tab that opens a dropdown with the entries Promociones and Devoluciones y cambios.
 * The caller owns the open flag, showMore. The tab sets it true, and dismissing the menu or
 * picking an entry sets it false.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

internal class PosTabMoreAction(
    private val showMore: MutableState<Boolean>,
    private val onPromotions: () -> Unit,
    private val onReturns: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The Box is the parent of both the tab and the menu, so the dropdown is placed relative
        // to the tab.
        Box(contentAlignment = Alignment.TopStart) {
            ActionTab(
                title = "Más",
                icon = Icons.Default.MoreHoriz,
                accent = MaterialTheme.colorScheme.onSurfaceVariant,
                background = MaterialTheme.colorScheme.surface,
                border = MaterialTheme.colorScheme.outline,
                compact = true,
                onClick = { showMore.value = true }
            )
            // The menu reads showMore.value during composition, so each write to it recomposes
            // this item and shows or hides the menu.
            DropdownMenu(
                expanded = showMore.value,
                onDismissRequest = { showMore.value = false }
            ) {
                DropdownMenuItem(
                    text = { Text("Promociones") },
                    leadingIcon = { Icon(Icons.Default.LocalOffer, null) },
                    onClick = {
                        showMore.value = false
                        onPromotions()
                    }
                )
                DropdownMenuItem(
                    text = { Text("Devoluciones y cambios") },
                    leadingIcon = { Icon(Icons.Default.History, null) },
                    onClick = {
                        showMore.value = false
                        onReturns()
                    }
                )
            }
        }
    }
}
