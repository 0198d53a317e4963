/*
 * Sends one device's list of operations for a single store in one push.
 */
package mx.com.calnetia.android.data.remote

data class PushRequest(
    val deviceId: String,
    val storeId: Long,
    val operations: List<ApiOperation>,
)
