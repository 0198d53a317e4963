/*
 * Pairs a refresh token with the device id that sends it.
 */
package mx.com.calnetia.android.data.remote

data class RefreshRequest(val refreshToken: String, val deviceId: String)
