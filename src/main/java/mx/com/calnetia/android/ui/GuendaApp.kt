/*
 * Chooses the root screen from the app view model's state: a centered spinner until initialization
 * finishes, the login screen while unauthenticated, otherwise the main shell. Both view models
 * come from factories built on the shared container. Their state flows are collected, so each
 * emission recomposes this choice. Screens get view-model methods as callbacks, and the shell also
 * receives the POS view model itself.
 */
package mx.com.calnetia.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import mx.com.calnetia.android.AppContainer
import mx.com.calnetia.android.ui.screens.LoginScreen
import mx.com.calnetia.android.ui.screens.MainShell

@Composable
fun GuendaApp(container: AppContainer) {
    // viewModel() returns the same instance on recomposition, so each factory is used only when
    // its model is first created.
    val appViewModel: AppViewModel = viewModel(factory = AppViewModelFactory(container))
    val posViewModel: PosViewModel = viewModel(factory = PosViewModelFactory(container))
    val state by appViewModel.state.collectAsState()
    val posState by posViewModel.state.collectAsState()

    // Checked before authentication so neither screen renders from state that initialization has
    // not yet filled in.
    if (!state.initialized) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    if (!state.authenticated) {
        LoginScreen(
            loading = state.loginLoading,
            error = state.error,
            demoEnabled = state.demoEnabled,
            initialEmail = state.savedEmail,
            initialPassword = state.savedPassword,
            initialRemember = state.rememberPassword,
            onLogin = appViewModel::login,
            onDemo = appViewModel::enterDemo,
            onClearError = appViewModel::clearError,
        )
        return
    }

    MainShell(
        state = state,
        posState = posState,
        onSelectSection = appViewModel::selectSection,
        onSync = appViewModel::syncNow,
        onLogout = appViewModel::logout,
        onSwitchStore = appViewModel::switchStore,
        posViewModel = posViewModel,
        onClearError = appViewModel::clearError,
    )
}
