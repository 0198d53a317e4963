/*
 * Phone top header: MobileTopHeader gets the app and POS state, and its actions become section
 * changes through onSection. Store picking is the exception and sets the caller-owned
 * showStorePicker flag.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import mx.com.calnetia.android.ui.AppSection
import mx.com.calnetia.android.ui.AppUiState
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.components.MobileTopHeader

@Composable
internal fun MainShellTopBarContent(
    appState: AppUiState,
    posState: PosUiState,
    onSection: (AppSection) -> Unit,
    onSync: () -> Unit,
    showStorePicker: MutableState<Boolean>
) {
    // These are the wide top bar's shortcuts minus More and Cash. Store selection here is the
    // onPickStore callback rather than onOpenStorePicker.
    MobileTopHeader(
        state = appState,
        posState = posState,
        onPickStore = {
            showStorePicker.value = true
        },
        onOpenLowStock = { onSection(AppSection.LOW_STOCK) },
        onSync = onSync,
        onOpenPendingSync = { onSection(AppSection.PENDING_SYNC) },
        onOpenSettings = { onSection(AppSection.SETTINGS) }
    )
}
