/*
 * Phone-layout body slot for the Scaffold. It forwards the shared app and POS state, plus the
 * navigation, sync and logout callbacks, to SectionContent, which renders whichever section
 * appState.section names.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import mx.com.calnetia.android.ui.AppSection
import mx.com.calnetia.android.ui.AppUiState
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.PosViewModel

@Composable
internal fun MainShellBodyContent(
    padding: PaddingValues,
    appState: AppUiState,
    posState: PosUiState,
    posViewModel: PosViewModel,
    onSection: (AppSection) -> Unit,
    onSync: () -> Unit,
    onLogout: () -> Unit
) {
    // The Scaffold's inner padding goes in as a modifier so section content is not drawn under the
    // top or bottom bar. The wide layout calls SectionContent with a weight instead.
    SectionContent(
        section = appState.section,
        state = appState,
        posState = posState,
        posViewModel = posViewModel,
        onSection = onSection,
        onSync = onSync,
        onLogout = onLogout,
        modifier = Modifier.padding(padding)
    )
}
