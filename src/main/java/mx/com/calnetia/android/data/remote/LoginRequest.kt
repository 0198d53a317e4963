/*
 * Login body with credentials plus device and app identification.
 */
package mx.com.calnetia.android.data.remote

data class LoginRequest(
    val email: String,
    val password: String,
    val deviceId: String,
    val deviceName: String,
    val appVersion: String
)
