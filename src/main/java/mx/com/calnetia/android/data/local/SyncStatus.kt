/*
 * String values stored in SyncOperationEntity.status; the DAO queries match these same literals.
 */
package mx.com.calnetia.android.data.local

object SyncStatus {
    const val PENDING = "PENDING"
    const val SYNCING = "SYNCING"
    const val SYNCED = "SYNCED"
    const val ERROR = "ERROR"
    const val CANCELLED = "CANCELLED"
}
