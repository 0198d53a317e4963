/*
 * String values stored in SyncOperationEntity.type, naming which kind of operation a payload
 * holds.
 */
package mx.com.calnetia.android.data.local

object SyncOperationType {
    const val SALE = "SALE"
    const val CASH_OPEN = "CASH_OPEN"
    const val CASH_CLOSE = "CASH_CLOSE"
    const val CASH_WITHDRAWAL = "CASH_WITHDRAWAL"
    const val CLIENT_CREATE = "CLIENT_CREATE"
}
