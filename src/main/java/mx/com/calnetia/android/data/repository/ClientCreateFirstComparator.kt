/*
 * Sorts sync operations so that CLIENT_CREATE operations come before all others. Operations within
 * the same group compare as equal.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.SyncOperationEntity

internal class ClientCreateFirstComparator : Comparator<SyncOperationEntity> {
    override fun compare(a: SyncOperationEntity, b: SyncOperationEntity): Int =
        compareValues(
            if (a.type == "CLIENT_CREATE") 0 else 1,
            if (b.type == "CLIENT_CREATE") 0 else 1
        )
}
