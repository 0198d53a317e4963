/*
 * Reports a push outcome: per-operation acknowledgements and errors, plus a cursor string.
 */
package mx.com.calnetia.android.data.remote

data class PushResponse(
    val ok: Boolean,
    val error: String? = null,
    val acknowledgements: List<ApiAcknowledgement> = emptyList(),
    val errors: List<ApiOperationError> = emptyList(),
    val cursor: String = "",
)
