package mx.com.calnetia.android.data.remote

import com.google.gson.JsonObject

/** One queued operation as sync_push.php receives it; payload is the operation's JSON object. */
data class ApiOperation(
    val uuid: String,
    val type: String,
    val createdAt: String,
    val payload: JsonObject,
)

/** An operation the server could not apply, with its reason. */
data class ApiOperationError(
    val uuid: String,
    val type: String,
    val error: String,
)
