/*
 * Counts pushed and pulled in one sync, both zero by default.
 */
package mx.com.calnetia.android.data.repository

data class SyncSummary(
    val pushed: Int = 0,
    val pulled: Int = 0
)
