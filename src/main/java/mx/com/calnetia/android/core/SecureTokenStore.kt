package mx.com.calnetia.android.core

import android.content.Context

/**
 * Keeps the access and refresh tokens and the device id they were issued to, in the app's private
 * preferences. Reads are synchronous, so SessionStore and the HTTP client can call them anywhere.
 */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("guenda_tokens", Context.MODE_PRIVATE)

    fun save(access: String, refresh: String, deviceId: String) {
        prefs.edit()
            .putString(KEY_ACCESS, access)
            .putString(KEY_REFRESH, refresh)
            .putString(KEY_DEVICE, deviceId)
            .commit()
    }

    fun updateAccessToken(access: String) {
        prefs.edit().putString(KEY_ACCESS, access).commit()
    }

    fun accessToken(): String = prefs.getString(KEY_ACCESS, null).orEmpty()
    fun refreshToken(): String = prefs.getString(KEY_REFRESH, null).orEmpty()
    fun deviceId(): String = prefs.getString(KEY_DEVICE, null).orEmpty()

    /** A session needs both tokens. */
    fun hasSession(): Boolean = accessToken().isNotBlank() && refreshToken().isNotBlank()

    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_DEVICE = "device_id"
    }
}
