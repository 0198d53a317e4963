/*
 * Refresh result whose access token and expiry string may both be null.
 */
package mx.com.calnetia.android.data.remote

data class RefreshResponse(
    val ok: Boolean,
    val error: String? = null,
    val accessToken: String? = null,
    val expiresAt: String? = null,
)
