package mx.com.calnetia.android.data.remote

import kotlinx.coroutines.runBlocking
import mx.com.calnetia.android.core.SecureTokenStore
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the shop server's APIs on Retrofit + Gson + OkHttp. Every GuendaApi request carries the
 * bearer access token; one refused with 401 renews the token through refresh.php with the refresh
 * token and device id, then is sent again once.
 */
class ApiFactory(baseUrl: String, private val tokenStore: SecureTokenStore) {
    private fun client(): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)

    private fun retrofit(client: OkHttpClient, baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val authApi: GuendaAuthApi = retrofit(client().build(), baseUrl).create(GuendaAuthApi::class.java)

    val api: GuendaApi = retrofit(
        client()
            .addInterceptor { chain ->
                val token = tokenStore.accessToken()
                val request = if (token.isBlank()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(request)
            }
            .authenticator(TokenRenewal())
            .build(),
        baseUrl,
    ).create(GuendaApi::class.java)

    private inner class TokenRenewal : Authenticator {
        override fun authenticate(route: Route?, response: Response): Request? {
            // Only one renewal per request: a second 401 after it is final.
            if (response.priorResponse != null) return null
            val refresh = tokenStore.refreshToken()
            if (refresh.isBlank()) return null
            val renewed = runCatching {
                runBlocking { authApi.refresh(RefreshRequest(refresh, tokenStore.deviceId())) }
            }.getOrNull()
            val access = renewed?.accessToken?.takeIf { renewed.ok && it.isNotBlank() } ?: return null
            tokenStore.updateAccessToken(access)
            return response.request.newBuilder().header("Authorization", "Bearer $access").build()
        }
    }
}
