/*
 * Renders a dashboard stat card for the repository's pending-sync count, highlighted while work
 * remains, and sends taps to the pending-sync section through onSection.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import mx.com.calnetia.android.ui.AppSection
import mx.com.calnetia.android.ui.PosUiState

internal class SyncStatItem(
    private val state: PosUiState,
    private val onSection: (AppSection) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // A count of 0 reads "Al día" without the attention flag, while any positive count, such
        // as 3, reads "3 pendientes" and sets attention.
        StatCard(
            label = "Sincronizaci\u00f3n",
            value = if (state.repository.pendingSync == 0) {
                "Al d\u00eda"
            } else {
                "${state.repository.pendingSync} pendientes"
            },
            icon = Icons.Default.CloudSync,
            attention = state.repository.pendingSync > 0,
            onClick = remember(onSection) { { onSection(AppSection.PENDING_SYNC) } },
        )
    }
}
