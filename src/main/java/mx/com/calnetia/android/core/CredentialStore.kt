package mx.com.calnetia.android.core

import android.content.Context

/** Keeps the "remember me" credentials of the login screen in the app's private preferences. */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("guenda_credentials", Context.MODE_PRIVATE)

    fun load(): SavedCredentials = SavedCredentials(
        email = prefs.getString(KEY_EMAIL, null).orEmpty(),
        password = prefs.getString(KEY_PASSWORD, null).orEmpty(),
        remember = prefs.getBoolean(KEY_REMEMBER, false),
    )

    fun save(email: String, password: String) {
        prefs.edit()
            .putString(KEY_EMAIL, email.trim())
            .putString(KEY_PASSWORD, password)
            .putBoolean(KEY_REMEMBER, true)
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_EMAIL = "email"
        const val KEY_PASSWORD = "password"
        const val KEY_REMEMBER = "remember"
    }
}
