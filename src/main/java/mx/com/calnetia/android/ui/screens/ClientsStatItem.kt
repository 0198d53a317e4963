/*
 * Renders one dashboard stat card with the number of clients in the repository; tapping it asks
 * the caller, through onSection, to open the clients section.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import mx.com.calnetia.android.ui.AppSection
import mx.com.calnetia.android.ui.PosUiState

internal class ClientsStatItem(
    private val state: PosUiState,
    private val onSection: (AppSection) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // remember keyed on onSection keeps one click lambda across recompositions and rebuilds it
        // only when a different callback is passed in.
        StatCard(
            label = "Clientes",
            value = state.repository.clients.size.toString(),
            icon = Icons.Default.People,
            onClick = remember(onSection) { { onSection(AppSection.CLIENTS) } },
        )
    }
}
