/*
 * Declares the Retrofit calls to log in with credentials and to exchange a refresh token, apart
 * from the store data calls.
 */
package mx.com.calnetia.android.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

interface GuendaAuthApi {
    @POST("api/v1/login.php")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("api/v1/refresh.php")
    suspend fun refresh(@Body request: RefreshRequest): RefreshResponse
}
