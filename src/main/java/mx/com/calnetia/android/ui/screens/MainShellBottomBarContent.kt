/*
 * Phone bottom navigation: MobileBottomBar gets the current section, and each tap travels back up
 * through onSection.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.runtime.Composable
import mx.com.calnetia.android.ui.AppSection
import mx.com.calnetia.android.ui.AppUiState
import mx.com.calnetia.android.ui.components.MobileBottomBar

@Composable
internal fun MainShellBottomBarContent(
    appState: AppUiState,
    onSection: (AppSection) -> Unit
) {
    MobileBottomBar(
        section = appState.section,
        onSection = onSection
    )
}
