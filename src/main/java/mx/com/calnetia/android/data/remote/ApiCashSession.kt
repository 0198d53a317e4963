/*
 * Models one store's cash session: the opening amount, the user who opened it and the opening time
 * are required, and the status defaults to OPEN.
 */
package mx.com.calnetia.android.data.remote

data class ApiCashSession(
    val id: Long,
    val uuid: String = "",
    val storeId: Long,
    val openDate: String,
    val openingAmount: Double,
    val openingNotes: String = "",
    val openedBy: Long,
    val openedAt: String,
    val closingAmount: Double? = null,
    val expectedAmount: Double? = null,
    val differenceAmount: Double? = null,
    val closingNotes: String = "",
    val closedBy: Long? = null,
    val closedAt: String? = null,
    val status: String = "OPEN"
)
