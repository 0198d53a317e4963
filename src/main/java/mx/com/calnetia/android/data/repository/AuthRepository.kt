/*
 * Signs a user in through the remote auth API and turns the response into a stored session, and
 * also enters demo mode or logs out. login validates input, sends the credentials with the device
 * id, and checks every required response field before it saves the tokens and then the session.
 * Each public method wraps its work in runCatching, so failures come back as a failed Result
 * rather than a thrown exception.
 */
package mx.com.calnetia.android.data.repository

import android.os.Build
import mx.com.calnetia.android.core.AvailableStore
import mx.com.calnetia.android.core.SecureTokenStore
import mx.com.calnetia.android.core.SessionStore
import mx.com.calnetia.android.data.remote.GuendaAuthApi
import mx.com.calnetia.android.data.remote.LoginRequest

class AuthRepository(
    private val authApi: GuendaAuthApi,
    private val tokenStore: SecureTokenStore,
    private val sessionStore: SessionStore
) {
    /**
     * A blank email or password fails before any network call; only the email is trimmed, and the
     * password is sent as typed.
     */
    suspend fun login(email: String, password: String): Result<Long> = runCatching {
        if (email.isBlank()) throw IllegalArgumentException("Escribe tu correo electrónico.")
        if (password.isBlank()) throw IllegalArgumentException("Escribe tu contraseña.")
        val deviceId = sessionStore.ensureDeviceId()
        val response = authApi.login(LoginRequest(
            email = email.trim(),
            password = password,
            deviceId = deviceId,
            deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
            appVersion = "0.5.3-beta01"
        ))
        // A missing token, user or store also fails the Result, and nothing is stored, because
        // both stores are written only after all checks pass.
        if (!response.ok) throw IllegalStateException(response.error ?: "No fue posible iniciar sesión.")
        val access = response.accessToken ?: throw IllegalStateException("El servidor no devolvió un token de acceso.")
        val refresh = response.refreshToken ?: throw IllegalStateException("El servidor no devolvió un token de renovación.")
        val user = response.user ?: throw IllegalStateException("El servidor no devolvió el usuario.")
        // With no selected id and stores 7 and 9, the id becomes 7; with a selected id but an
        // empty list, the next check still fails.
        val selectedStoreId = response.selectedStoreId ?: response.stores.firstOrNull()?.id
            ?: throw IllegalStateException("Tu cuenta no tiene una sucursal activa.")
        // Falls back to the first store when the selected id is not in the list
        val selectedStore = response.stores.firstOrNull { it.id == selectedStoreId } ?: response.stores.firstOrNull()
            ?: throw IllegalStateException("Tu cuenta no tiene una sucursal activa.")
        tokenStore.save(access, refresh, deviceId)
        sessionStore.saveRemoteSession(
            userId = user.id,
            accountId = user.accountId,
            userName = user.name,
            userEmail = user.email,
            role = user.role,
            storeId = selectedStore.id,
            storeName = selectedStore.name,
            availableStores = response.stores.map {
                AvailableStore(id = it.id, name = it.name, code = it.code)
            }
        )
        // The success value is the store actually chosen, which can differ from
        // response.selectedStoreId after the fallback.
        selectedStore.id
    }

    suspend fun enterDemo(): Result<Unit> = runCatching { sessionStore.enterDemoMode() }
    suspend fun logout(): Result<Unit> = runCatching { sessionStore.clearSession() }
}
