/*
 * Holds the acknowledgement for one item identified by uuid and type, with an optional entityId, a
 * duplicate flag that defaults to false, and product stocks that default to an empty list.
 */
package mx.com.calnetia.android.data.remote

data class ApiAcknowledgement(
    val uuid: String,
    val type: String,
    val entityId: Long? = null,
    val duplicate: Boolean = false,
    val productStocks: List<ApiProductStock> = emptyList()
)
