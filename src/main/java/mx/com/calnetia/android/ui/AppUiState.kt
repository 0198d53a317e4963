package mx.com.calnetia.android.ui

import mx.com.calnetia.android.core.UserSession

/** What AppViewModel shows: start-up, sign-in, the current section, sync and messages. */
data class AppUiState(
    val initialized: Boolean = false,
    val authenticated: Boolean = false,
    val demoMode: Boolean = false,
    val demoEnabled: Boolean = true,
    val session: UserSession = UserSession(),
    val online: Boolean = false,
    val syncing: Boolean = false,
    val loginLoading: Boolean = false,
    val error: String? = null,
    val section: AppSection = AppSection.SELL,
    val rememberPassword: Boolean = false,
    val savedEmail: String = "",
    val savedPassword: String = "",
)

/** The sections of the main shell. */
enum class AppSection {
    SELL,
    INVENTORY,
    CASH,
    LOW_STOCK,
    PENDING_SYNC,
    CLIENTS,
    MORE,
    SETTINGS,
}
