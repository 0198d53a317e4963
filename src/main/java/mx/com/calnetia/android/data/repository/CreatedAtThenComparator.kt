/*
 * Wraps another comparator and breaks its ties by createdAt, oldest first. For example, wrapping
 * ClientCreateFirstComparator puts client creates first, each group ordered by age.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.SyncOperationEntity

internal class CreatedAtThenComparator(
    private val first: Comparator<SyncOperationEntity>
) : Comparator<SyncOperationEntity> {
    override fun compare(a: SyncOperationEntity, b: SyncOperationEntity): Int {
        val byType = first.compare(a, b)
        return if (byType != 0) byType else compareValues(a.createdAt, b.createdAt)
    }
}
