/*
 * Declares the Retrofit calls for store data: a full bootstrap, a pull of changes after a cursor,
 * a push of local changes, and logout.
 */
package mx.com.calnetia.android.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface GuendaApi {
    @GET("api/v1/bootstrap.php")
    suspend fun bootstrap(@Query("store_id") storeId: Long): BootstrapResponse

    /**
     * The after value is a cursor string, the same type BootstrapResponse returns in its cursor
     * field.
     */
    @GET("api/v1/sync_pull.php")
    suspend fun pull(
        @Query("store_id") storeId: Long,
        @Query("after") cursor: String
    ): PullResponse
    @POST("api/v1/sync_push.php")
    suspend fun push(@Body request: PushRequest): PushResponse

    /**
     * The body is read as an untyped map rather than a response class.
     */
    @POST("api/v1/logout.php")
    suspend fun logout(): Map<String, Any>
}
