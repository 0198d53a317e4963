package mx.com.calnetia.android.core

/** The signed-in user, the selected store and the sync state, as SessionStore reads them. */
data class UserSession(
    val authenticated: Boolean = false,
    val demoMode: Boolean = false,
    val userId: Long = 0L,
    val accountId: Long = 0L,
    val userName: String = "",
    val userEmail: String = "",
    val role: String = "",
    val storeId: Long = 0L,
    val storeName: String = "",
    val availableStores: List<AvailableStore> = emptyList(),
    val deviceId: String = "",
    val syncCursor: String = "",
    val taxEnabled: Boolean = false,
    val taxPercent: Double = 0.0,
    val currency: String = "MXN",
    val timezone: String = "America/Mexico_City",
)

/** A store the user may work in. */
data class AvailableStore(
    val id: Long,
    val name: String,
    val code: String = "",
)
