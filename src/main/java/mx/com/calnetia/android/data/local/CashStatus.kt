/*
 * Text values for a cash session's status column.
 */
package mx.com.calnetia.android.data.local

object CashStatus {
    const val OPEN = "OPEN"
    const val CLOSED = "CLOSED"
    const val CANCELLED = "CANCELLED"
}
