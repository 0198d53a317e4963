/*
 * Holds the starting data the server returns for one store, such as the user, stores, settings,
 * catalog, clients, cash session and a sync cursor.
 */
package mx.com.calnetia.android.data.remote

/**
 * Every field except ok has a default, so the class can be built from ok alone; paymentMethods
 * then holds four fixed names.
 */
data class BootstrapResponse(
    val ok: Boolean,
    val error: String? = null,
    val cursor: String = "",
    val user: ApiUser? = null,
    val store: ApiStore? = null,
    val stores: List<ApiStore> = emptyList(),
    val settings: ApiSettings = ApiSettings(),
    val categories: List<ApiCategory> = emptyList(),
    val products: List<ApiProduct> = emptyList(),
    val clients: List<ApiClient> = emptyList(),
    val cashSession: ApiCashSession? = null,
    val paymentMethods: List<String> = listOf("Efectivo", "Tarjeta", "Transferencia", "Pago mixto")
)
