/*
 * Login result with an ok flag, an optional error, access and refresh tokens, expiry as a string,
 * the user, a list of stores and a selected store id.
 */
package mx.com.calnetia.android.data.remote

data class LoginResponse(
    val ok: Boolean,
    val error: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresAt: String? = null,
    val user: ApiUser? = null,
    val stores: List<ApiStore> = emptyList(),
    val selectedStoreId: Long? = null
)
