/*
 * Holds one pull result: an ok flag, an optional error, a cursor and the returned records.
 */
package mx.com.calnetia.android.data.remote

/**
 * Omitted fields default to empty lists, an empty cursor or null.
 */
data class PullResponse(
    val ok: Boolean,
    val error: String? = null,
    val cursor: String = "",
    val categories: List<ApiCategory> = emptyList(),
    val products: List<ApiProduct> = emptyList(),
    val clients: List<ApiClient> = emptyList(),
    val cashSession: ApiCashSession? = null,
)
