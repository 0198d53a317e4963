/*
 * Runs the app's startup, login, demo entry, logout, store switching and manual sync, and
 * publishes everything as one AppUiState flow. Private mutable flags are merged with the stored
 * session and the network status in two inner combines, whose results are combined with the error
 * and section flows. The init block restores saved credentials and prepares the session, while a
 * second coroutine syncs each time the network comes back. Each action launches a coroutine on
 * viewModelScope, and syncing or a loading flag makes overlapping calls return early.
 */
package mx.com.calnetia.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import mx.com.calnetia.android.AppContainer
import mx.com.calnetia.android.core.AvailableStore
import mx.com.calnetia.android.core.Time
import mx.com.calnetia.android.core.UserSession
import mx.com.calnetia.android.sync.SyncScheduler

class AppViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Set to true at the end of each startup branch, after bootstrap has returned whether or not
     * it failed.
     */
    private val initialized = MutableStateFlow(false)
    /**
     * Shared guard for syncNow and switchStore, so neither starts while the other runs; the
     * startup sync does not set it.
     */
    private val syncing = MutableStateFlow(false)
    private val loginLoading = MutableStateFlow(false)
    /**
     * Only a re-entry guard for logout; it is not part of the published state.
     */
    private val logoutLoading = MutableStateFlow(false)
    private val error = MutableStateFlow<String?>(null)
    private val section = MutableStateFlow(AppSection.SELL)
    private val savedEmail = MutableStateFlow("")
    private val savedPassword = MutableStateFlow("")
    private val rememberPassword = MutableStateFlow(false)

    private val baseState = combine(
        container.sessionStore.session,
        container.networkMonitor.online,
        initialized,
        syncing,
        loginLoading,
    ) { session, online, ready, running, loading ->
        BaseState(session, online, ready, running, loading)
    }

    private val credentialsState = combine(savedEmail, savedPassword, rememberPassword) { email, password, remember ->
        CredentialsState(email, password, remember)
    }

    /**
     * The upstream combines stay active for 5 seconds after the last collector leaves, so a short
     * gap between collectors does not restart them; collectors get AppUiState() until the first
     * combined value.
     */
    val state: StateFlow<AppUiState> = combine(baseState, error, section, credentialsState,) { base, message, section, credentials ->
        AppUiState(
            initialized = base.initialized,
            authenticated = base.session.authenticated,
            demoMode = base.session.demoMode,
            session = base.session,
            online = base.online,
            syncing = base.syncing,
            loginLoading = base.loginLoading,
            error = message,
            section = section,
            rememberPassword = credentials.remember,
            savedEmail = credentials.email,
            savedPassword = credentials.password,
        )
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppUiState())

    init {
        viewModelScope.launch {
            // Credentials load before the auth check, so the login form is filled even when no one
            // is signed in.
            val credentials = container.credentialStore.load()
            savedEmail.value = credentials.email
            savedPassword.value = credentials.password
            rememberPassword.value = credentials.remember

            // The device id is ensured before the session snapshot is read, and Time gets the
            // session timezone before any later step uses it.
            container.sessionStore.ensureDeviceId()
            val session = container.sessionStore.session.first()
            Time.configure(session.timezone)
            val online = container.networkMonitor.online.first()
            // A signed-out user skips sync scheduling and store setup, and startup is marked done
            // at once.
            if (!session.authenticated) {
                initialized.value = true
                return@launch
            }

            SyncScheduler.schedulePeriodic(container.appContext)
            container.posRepository.ensureActiveTicket()
            // Offline, or a storeId of 0 or less, falls through to the last branch, which only
            // marks startup done; a bootstrap failure only fills error.
            if (session.demoMode) {
                container.syncRepository.seedDemo()
                initialized.value = true
            } else if (online && session.storeId > 0) {
                // Sync pending changes before bootstrapping the store.
                container.syncRepository.syncNow()
                container.syncRepository.bootstrap(session.storeId)
                    .onFailure { error.value = it.message }
                initialized.value = true
            } else {
                initialized.value = true
            }
        }

        // Sync as soon as the network comes back.
        viewModelScope.launch {
            // Starting at false makes a first emission of true count as a reconnect, so it
            // triggers a sync; true after true does nothing.
            var wasOnline = false
            container.networkMonitor.online.collect { online ->
                val session = container.sessionStore.session.first()
                if (online && !wasOnline && session.authenticated && !session.demoMode) {
                    syncNow()
                }
                wasOnline = online
            }
        }
    }

    fun login(email: String, password: String, remember: Boolean) {
        // Further calls made while a login is running are ignored.
        if (loginLoading.value) return
        viewModelScope.launch {
            loginLoading.value = true
            error.value = null

            // On success the result is the store id that bootstrap loads below.
            container.authRepository.login(email, password)
                .onSuccess { storeId ->
                    SyncScheduler.schedulePeriodic(container.appContext)
                    // Remember on saves the credentials and mirrors them into the form flows;
                    // remember off wipes both the store and the flows.
                    if (remember) {
                        container.credentialStore.save(email, password)
                        savedEmail.value = email.trim()
                        savedPassword.value = password
                        rememberPassword.value = true
                    } else {
                        container.credentialStore.clear()
                        savedEmail.value = ""
                        savedPassword.value = ""
                        rememberPassword.value = false
                    }

                    container.posRepository.ensureActiveTicket()
                    // A bootstrap failure only sets error and does not undo the login.
                    container.syncRepository.bootstrap(storeId)
                        .onFailure { error.value = it.message }
                }
                .onFailure { error.value = it.message }

            loginLoading.value = false
        }
    }

    fun enterDemo() {
        viewModelScope.launch {
            loginLoading.value = true
            error.value = null
            // Demo entry does not schedule periodic sync, and syncNow refuses to run in demo mode.
            container.authRepository.enterDemo()
                .onSuccess {
                    container.posRepository.ensureActiveTicket()
                    container.syncRepository.seedDemo()
                }
                .onFailure { error.value = it.message }
            loginLoading.value = false
        }
    }

    fun logout() {
        if (logoutLoading.value) return
        viewModelScope.launch {
            logoutLoading.value = true
            // Clearing syncing right away stops the sync indicator and keeps later sync or switch
            // calls from being blocked.
            syncing.value = false
            error.value = null
            SyncScheduler.cancel(container.appContext)
            // Server logout is best effort, and any exception is swallowed so local logout still
            // runs; demo sessions skip it.
            runCatching {
                if (!state.value.demoMode) {
                    container.apiFactory.api.logout()
                }
            }
            container.authRepository.logout()
                .onFailure { error.value = "La sesión local se cerró parcialmente: ${it.message.orEmpty()}" }
            section.value = AppSection.SELL
            runCatching {
                // The table wipe runs on the IO dispatcher, off the main thread, and its
                // exceptions are swallowed.
                withContext(Dispatchers.IO) {
                    container.database.clearAllTables()
                }
            }
            logoutLoading.value = false
        }
    }

    fun selectSection(value: AppSection) {
        section.value = value
    }

    fun switchStore(store: AvailableStore) {
        if (syncing.value) return
        viewModelScope.launch {
            val session = container.sessionStore.session.first()
            // Choosing the current store does nothing, and a store missing from availableStores is
            // refused before any state changes.
            if (store.id == session.storeId) return@launch

            if (!session.availableStores.any { it.id == store.id }) {
                error.value = "No tienes acceso a esa sucursal."
                return@launch
            }

            syncing.value = true
            error.value = null
            // The new store is selected before tickets are reset and bootstrap runs. On failure,
            // for example moving from store 3 to 5, store 3 is selected again, but the reset
            // tickets are not restored.
            container.sessionStore.selectStore(store)
            container.posRepository.resetTicketsForStoreSwitch()
            container.syncRepository.bootstrap(store.id)
                .onSuccess { section.value = AppSection.SELL }
                .onFailure {
                    // If the old store is not in the list, one is built from the session's id and
                    // name.
                    val previous = session.availableStores.firstOrNull { it.id == session.storeId }
                        ?: AvailableStore(session.storeId, session.storeName)
                    container.sessionStore.selectStore(previous)
                    error.value = it.message
                }
            syncing.value = false
        }
    }

    fun clearError() {
        error.value = null
    }

    fun syncNow() {
        if (syncing.value) return
        viewModelScope.launch {
            val session = container.sessionStore.session.first()
            // The flag is set only after this check, so an early return leaves syncing false.
            if (!session.authenticated || session.demoMode) return@launch
            syncing.value = true
            container.syncRepository.syncNow().onFailure { error.value = it.message }
            syncing.value = false
        }
    }

    /**
     * Bundles the five sources of baseState so the outer combine only needs four flows.
     */
    private data class BaseState(
        val session: UserSession,
        val online: Boolean,
        val initialized: Boolean,
        val syncing: Boolean,
        val loginLoading: Boolean,
    )

    private data class CredentialsState(
        val email: String,
        val password: String,
        val remember: Boolean,
    )
}
